package n5;

import j5.Result;
import j5.ResultKt;
import l5.Continuation;
import m5.IntrinsicsKt;
import u5.Intrinsics;

import java.io.Serializable;

/**
 * Base frame of a resumable chain. Each frame passes its outcome to the completion held in l.
 */
public abstract class a_2 implements Continuation<Object>,
        CoroutineStackFrame,
        Serializable {
    private Continuation<Object> l;

    public a_2(Continuation<Object> completion) {
        this.l = completion;
    }

    public StackTraceElement a() {
        return DebugMetadataKt.getStackTraceElement(this);
    }

    protected abstract Object d(Object result);

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<Object> completion = this.l;
        return completion instanceof CoroutineStackFrame ? (CoroutineStackFrame) completion : null;
    }

    // Resumes this frame and keeps walking up the completion chain without recursion.
    @Override
    public final void resumeWith(Object result) {
        Continuation<Object> current = this;
        // Stops at the first completion that is not an a_2, which then receives the final result.
        do {
            DebugProbesKt.probeCoroutineResumed(current);
            a_2 frame = (a_2) current;
            current = frame.l;
            // A frame with no completion fails here before d runs.
            Intrinsics.checkNotNull(current);

            try {
                Object outcome = frame.d(result);
                // On suspension nothing further runs; a later resumeWith restarts from this frame.
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }

                result = Result.a(outcome);
            } catch (Throwable e) {
                Result.Companion companion = Result.Companion;
                result = Result.a(ResultKt.createFailure(e));
            }

            // Runs only after d returned or threw, never on suspension.
            frame.e();
        } while (current instanceof a_2);

        current.resumeWith(result);
    }

    @Override
    public String toString() {
        String text = "Continuation at ";
        Object frame = this.a();
        // Falls back to the class name when no stack element is available.
        if (frame == null) {
            frame = this.getClass().getName();
        }

        text = text + frame;
        return text;
    }

    protected void e() {
    }
}
