package m5;

/**
 * Stand-in for the Kotlin runtime's intrinsics: the one marker a suspended frame returns.
 */
public final class IntrinsicsKt {

    private static final Object COROUTINE_SUSPENDED = new Object();

    private IntrinsicsKt() {
    }

    public static Object getCOROUTINE_SUSPENDED() {
        return COROUTINE_SUSPENDED;
    }
}
