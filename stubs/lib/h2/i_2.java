package h2;

/**
 * Stand-in for Play services' task: completed once, by its source.
 */
public final class i_2<T> {

    private boolean complete;
    private T result;

    void complete(T value) {
        result = value;
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public T getResult() {
        return result;
    }
}
