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

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <A, T> RemoteCall<A, TaskCompletionSource<T>> b() {
        return (RemoteCall<A, TaskCompletionSource<T>>) call;
    }

    /** Builds a call. */
    public static final class Builder {
        private RemoteCall<?, ?> call;

        public Builder setFeatures(x1.d_2... features) {
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolveMissingFeatures) {
            return this;
        }

        public Builder run(RemoteCall<?, ?> call) {
            this.call = call;
            return this;
        }

        public c_2 build() {
            return new c_2(call);
        }
    }
}
