package com.google.android.gms.common.api.internal;

import m1.i_2;

/**
 * Stand-in for Play services' task call: the remote call to run and how it is described.
 */
public final class c_2 {

    private final i_2 call;

    private c_2(i_2 call) {
        this.call = call;
    }

    public static a_2 a() {
        return new a_2();
    }

    public i_2 b() {
        return call;
    }

    /** Builds a call. */
    public static final class a_2 {
        private i_2 call;

        public a_2 d(x1.d_2... features) {
            return this;
        }

        public a_2 c(boolean autoResolveMissingFeatures) {
            return this;
        }

        public a_2 b(i_2 call) {
            this.call = call;
            return this;
        }

        public c_2 a() {
            return new c_2(call);
        }
    }
}
