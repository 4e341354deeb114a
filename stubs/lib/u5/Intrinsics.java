package u5;

/**
 * Stand-in for the Kotlin runtime's null checks.
 */
public final class Intrinsics {

    private Intrinsics() {
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
