package n5;

import l5.Continuation;
import l5.ContinuationInterceptor;
import l5.CoroutineContext;
import u5.Intrinsics;

/**
 * Frame with its own context. The interceptor's wrapper is cached in n, which is transient and so
 * is not serialized.
 */
public abstract class c_2 extends a_2 {
    private CoroutineContext m;
    private transient Continuation<Object> n;

    public c_2(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.m = context;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this.m;
        Intrinsics.checkNotNull(context);
        return context;
    }

    // Hands the intercepted continuation back to the interceptor and marks this frame as completed.
    @Override
    protected void e() {
        Continuation<Object> intercepted = this.n;
        // Nothing is released when f was never called or no interceptor wrapped this frame.
        if (intercepted != null && intercepted != this) {
            CoroutineContext.Element element = this.getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
            ((ContinuationInterceptor) element).releaseInterceptedContinuation(intercepted);
        }

        // After completion, f returns this marker instead of intercepting again.
        this.n = CompletedContinuation.INSTANCE;
    }

    /**
     * Intercepts once and caches the result. If there is no interceptor, or it returns null, the
     * frame itself is used.
     */
    public final Continuation<Object> f() {
        Continuation<Object> intercepted = this.n;
        if (intercepted == null) {
            ContinuationInterceptor interceptor = this.getContext().get(ContinuationInterceptor.Key);
            intercepted = interceptor != null ? interceptor.interceptContinuation(this) : null;
            if (intercepted == null) {
                intercepted = this;
            }

            this.n = intercepted;
        }

        return intercepted;
    }
}
