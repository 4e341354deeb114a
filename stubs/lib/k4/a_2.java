package k4;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's deferred value: a handler is called with the value's provider once the
 * value has been set, at once if it already is.
 */
public final class a_2<T> {

    private final List<a_3<T>> waiting = new ArrayList<>();
    private b_2<T> provider;

    public void a(a_3<T> handler) {
        b_2<T> ready;
        synchronized (this) {
            ready = provider;
            if (ready == null) {
                waiting.add(handler);
                return;
            }
        }
        handler.a(ready);
    }

    public void c(T value) {
        List<a_3<T>> handlers;
        synchronized (this) {
            provider = () -> value;
            handlers = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (a_3<T> handler : handlers) {
            handler.a(provider);
        }
    }

    /** Called with the provider once the value is there. */
    public interface a_3<T> {
        void a(b_2<T> provider);
    }
}
