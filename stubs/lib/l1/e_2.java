package l1;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.c_2;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Play services' API client base: runs a call against a client built through the
 * Api's client builder and hands back the call's task. The library's own connects to Play services
 * on the phone, which is not here.
 */
public abstract class e_2<O> {

    private final Context context;
    private final l1.a_2<O> api;
    private final O options;

    /**
     * Settings is ignored here; the library keeps its looper and exception mapper for routing
     * calls.
     */
    protected e_2(Context context, l1.a_2<O> api, O options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    public <T> Task<T> doBestEffortWrite(c_2 call) {
        // Builds a new client on each call and never connects it, where the library reuses one
        // connected client and queues calls until it connects.
        Object client = api.b().buildClient(context, options);
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        try {
            call.<Object, T>b().accept(client, source);
        } catch (RemoteException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Client settings. */
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();

        private Settings() {
        }
    }
}
