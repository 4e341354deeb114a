/*
 * Adds a context and a cached intercepted wrapper to a frame. intercepted() asks the context's
 * interceptor to wrap this frame once and reuses the result. When BaseContinuationImpl finishes
 * the frame, releaseIntercepted returns that wrapper to the same interceptor. It then stores
 * CompletedContinuation.INSTANCE, so the frame cannot be intercepted again.
 */
package n5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

/**
 * Frame with its own context. The interceptor's wrapper is cached in intercepted, which is transient
 * and so is not serialized.
 */
public abstract class ContinuationImpl extends BaseContinuationImpl {
    private CoroutineContext context;
    /**
     * Holds null before interception, the wrapper or the frame itself after it, and the completed
     * marker once released.
     */
    private transient Continuation<Object> intercepted;

    public ContinuationImpl(Continuation<Object> completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this.context;
        // Throws if the frame was built with a null context.
        Intrinsics.checkNotNull(context);
        return context;
    }

    // Hands the intercepted continuation back to the interceptor and marks this frame as completed.
    @Override
    protected void releaseIntercepted() {
        Continuation<Object> intercepted = this.intercepted;
        // Nothing is released when intercepted() was never called or no interceptor wrapped this
        // frame.
        if (intercepted != null && intercepted != this) {
            ContinuationInterceptor interceptor = this.getContext().get(ContinuationInterceptor.Key);
            // The context must still contain the interceptor that made the wrapper; otherwise this
            // check throws.
            Intrinsics.checkNotNull(interceptor);
            interceptor.releaseInterceptedContinuation(intercepted);
        }

        // After completion, intercepted() returns this marker instead of intercepting again.
        this.intercepted = CompletedContinuation.INSTANCE;
    }

    /**
     * Intercepts once and caches the result. If there is no interceptor, or it returns null, the
     * frame itself is used.
     */
    public final Continuation<Object> intercepted() {
        Continuation<Object> intercepted = this.intercepted;
        if (intercepted == null) {
            ContinuationInterceptor interceptor = this.getContext().get(ContinuationInterceptor.Key);
            // The interceptor receives this frame itself. In the tests it returns a forwarding
            // wrapper, which is what gets cached.
            intercepted = interceptor != null ? interceptor.interceptContinuation(this) : null;
            if (intercepted == null) {
                intercepted = this;
            }

            // Cached until releaseIntercepted replaces it with the completed marker, so repeated
            // calls return the same object.
            this.intercepted = intercepted;
        }

        return intercepted;
    }
}
