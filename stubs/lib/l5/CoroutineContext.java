package l5;

/**
 * Stand-in for the Kotlin runtime's coroutine context: a set of elements looked up by key.
 */
public interface CoroutineContext {

    <E extends Element> E get(Key<E> key);

    interface Element {
    }

    interface Key<E extends Element> {
    }
}
