package n5;

import l5.Continuation;
import l5.CoroutineContext;

/**
 * Stand-in for the Kotlin runtime's marker of a completed frame; any use of it is an error.
 */
public final class CompletedContinuation implements Continuation<Object> {

    public static final CompletedContinuation INSTANCE = new CompletedContinuation();

    private CompletedContinuation() {
    }

    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public void resumeWith(Object result) {
        throw new IllegalStateException("This continuation is already complete");
    }
}
