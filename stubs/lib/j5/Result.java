package j5;

/**
 * Stand-in for the Kotlin runtime's result box: a success value is kept as it is, a failure is a
 * {@link Failure} that carries the exception.
 */
public final class Result {

    public static final Companion Companion = new Companion();

    private Result() {
    }

    public static Object a(Object value) {
        return value;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final class Failure {
        public final Throwable exception;

        Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
