package j5;

/**
 * Stand-in for the Kotlin runtime's result helpers.
 */
public final class ResultKt {

    private ResultKt() {
    }

    public static Object createFailure(Throwable exception) {
        return new Result.Failure(exception);
    }
}
