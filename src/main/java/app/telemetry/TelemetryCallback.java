package app.telemetry;

import h2.j_2;

import m1.i_2;

import n1.r_2;

public final class TelemetryCallback implements i_2 {

    public final r_2 options;

    public TelemetryCallback(r_2 options) {
        super();
        this.options = options;
    }

    /**
     * Both arguments are cast, so any other type throws ClassCastException. c(null) runs only
     * after a0 returns without throwing.
     */
    @Override
    public final void accept(Object client, Object callback) {
        p1.e_2 telemetryClient = (p1.e_2) client;
        j_2 taskSource = (j_2) callback;
        ((p1.a_2) telemetryClient.D()).a0(options);
        taskSource.c(null);
    }
}
