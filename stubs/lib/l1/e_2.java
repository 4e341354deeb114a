package l1;

import android.content.Context;

import com.google.android.gms.common.api.internal.c_2;

import h2.i_2;
import h2.j_2;

/**
 * Stand-in for Play services' API client base: runs a call against a client built through the
 * Api's client builder and hands back the call's task.
 */
public abstract class e_2<O> {

    private final Context context;
    private final l1.a_2<O> api;
    private final O options;

    protected e_2(Context context, l1.a_2<O> api, O options, a_2 settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    public <T> i_2<T> c(c_2 call) {
        Object client = api.b().a(context, options);
        j_2<T> source = new j_2<>();
        call.b().accept(client, source);
        return source.a();
    }

    /** Client settings. */
    public static final class a_2 {
        public static final a_2 c = new a_2();

        private a_2() {
        }
    }
}
