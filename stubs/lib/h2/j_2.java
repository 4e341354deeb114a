package h2;

/**
 * Stand-in for Play services' task source: completes its task.
 */
public final class j_2<T> {

    private final i_2<T> task = new i_2<>();

    public i_2<T> a() {
        return task;
    }

    public void c(T value) {
        task.complete(value);
    }
}
