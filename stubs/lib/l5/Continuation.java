package l5;

/**
 * Stand-in for the Kotlin runtime's continuation: a place a result is handed to.
 */
public interface Continuation<T> {

    CoroutineContext getContext();

    void resumeWith(Object result);
}
