package k4;

/**
 * Stand-in for Firebase's provider of a value.
 */
public interface b_2<T> {

    T get();
}
