/*
 * Runs a chain of resumable frames, each linked to the next through completion. resumeWith drives
 * the whole chain in one loop. Each frame runs invokeSuspend on the incoming result and passes the
 * value, or a failure wrapping a thrown exception, on to its completion. The loop halts as soon as
 * a frame reports suspension. It calls releaseIntercepted on each frame that finished, then
 * resumes the first completion that is not itself a frame.
 */
package n5;

import java.io.Serializable;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Base frame of a resumable chain. Each frame passes its outcome to the completion it holds.
 */
public abstract class BaseContinuationImpl implements Continuation<Object>,
        CoroutineStackFrame,
        Serializable {
    /**
     * The next frame up. resumeWith requires it to be non-null.
     */
    private Continuation<Object> completion;

    public BaseContinuationImpl(Continuation<Object> completion) {
        this.completion = completion;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return DebugMetadataKt.getStackTraceElement(this);
    }

    /**
     * Returns the frame's value, returns COROUTINE_SUSPENDED to pause, or throws to fail.
     */
    protected abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<Object> completion = this.completion;
        return completion instanceof CoroutineStackFrame ? (CoroutineStackFrame) completion : null;
    }

    // Resumes this frame and keeps walking up the completion chain without recursion.
    @Override
    public final void resumeWith(Object result) {
        Continuation<Object> current = this;
        // Stops at the first completion that is not a BaseContinuationImpl, which then receives the
        // final result.
        do {
            DebugProbesKt.probeCoroutineResumed(current);
            BaseContinuationImpl frame = (BaseContinuationImpl) current;
            // Reading completion before invoking the body lets the loop continue with it once this
            // frame has finished.
            current = frame.completion;
            // A frame with no completion fails here before invokeSuspend runs.
            Intrinsics.checkNotNull(current);

            try {
                Object outcome = frame.invokeSuspend(result);
                // On suspension nothing further runs; a later resumeWith restarts from this frame.
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }

                // A successful result is the value itself.
                result = outcome;
            } catch (Throwable e) {
                // The exception travels upward as a failure value, so the next frame or the final
                // completion receives it instead of a throw.
                result = ResultKt.createFailure(e);
            }

            // Runs only after invokeSuspend returned or threw, never on suspension.
            frame.releaseIntercepted();
        } while (current instanceof BaseContinuationImpl);

        // Example: for inner, outer and end, the loop runs inner and then outer. Only end's
        // resumeWith is called, once, with the combined result.
        current.resumeWith(result);
    }

    @Override
    public String toString() {
        String text = "Continuation at ";
        Object frame = this.getStackTraceElement();
        // Falls back to the class name when no stack element is available.
        if (frame == null) {
            frame = this.getClass().getName();
        }

        text = text + frame;
        return text;
    }

    /**
     * Does nothing here. ContinuationImpl overrides it to hand back its intercepted wrapper.
     */
    protected void releaseIntercepted() {
    }
}
