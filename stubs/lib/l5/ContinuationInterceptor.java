package l5;

/**
 * Stand-in for the Kotlin runtime's continuation interceptor, found in a context under {@link #Key}.
 */
public interface ContinuationInterceptor extends CoroutineContext.Element {

    CoroutineContext.Key<ContinuationInterceptor> Key = new CoroutineContext.Key<ContinuationInterceptor>() {
    };

    <T> Continuation<T> interceptContinuation(Continuation<T> continuation);

    void releaseInterceptedContinuation(Continuation<?> continuation);
}
