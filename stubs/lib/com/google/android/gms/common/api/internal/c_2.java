package com.google.android.gms.common.api.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stand-in for Play services' task call: the remote call to run and how it is described. The
 * library's own is run only by its own API client, which needs Play services on the phone.
 */
public final class c_2 {

    private final RemoteCall<?, ?> call;

    private c_2(RemoteCall<?, ?> call) {
        this.call = call;
    }

    public static a_2 a() {
        return new a_2();
    }

    @SuppressWarnings("unchecked")
    public <A, T> RemoteCall<A, TaskCompletionSource<T>> b() {
        return (RemoteCall<A, TaskCompletionSource<T>>) call;
    }

    /** Builds a call. */
    public static final class a_2 {
        private RemoteCall<?, ?> call;

        public a_2 d(x1.d_2... features) {
            return this;
        }

        public a_2 c(boolean autoResolveMissingFeatures) {
            return this;
        }

        public a_2 b(RemoteCall<?, ?> call) {
            this.call = call;
            return this;
        }

        public c_2 a() {
            return new c_2(call);
        }
    }
}
