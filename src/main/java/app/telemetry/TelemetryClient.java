/*
 * Client for the ClientTelemetry API. The static block builds the client key, the client builder
 * and the API object once per class load, and every instance passes them to the base constructor
 * with default settings. log wraps the data in a TelemetryCallback and builds a call that declares
 * the x1.d_2.a feature set with automatic resolution of missing features turned off. It submits
 * the call through doBestEffortWrite and returns that Task, which completes when the callback sets
 * its result.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

import n1.t_2;

public final class TelemetryClient extends l1.e_2<TelemetryLoggingOptions> implements t_2 {

    public static final int NONE = 0;

    private final static l1.a_2.ClientKey<p1.e_2> CLIENT_KEY;
    private final static l1.a_2.AbstractClientBuilder<p1.e_2, TelemetryLoggingOptions> CLIENT_CALLBACKS;
    private final static l1.a_2<TelemetryLoggingOptions> CLIENT_API;

    static {
        CLIENT_KEY = new l1.a_2.ClientKey<>();
        CLIENT_CALLBACKS = new p1.c_2();
        CLIENT_API = new l1.a_2<>("ClientTelemetry.API", CLIENT_CALLBACKS, CLIENT_KEY);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions opts) {
        super(context, CLIENT_API, opts, l1.e_2.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Each call wraps the given data in a new TelemetryCallback, so separate calls share no
     * per-request state.
     */
    @Override
    public final Task<Void> log(TelemetryData data) {

        com.google.android.gms.common.api.internal.c_2.Builder builder =
                com.google.android.gms.common.api.internal.c_2.builder();

        builder.setFeatures(x1.d_2.a);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(data));

        return doBestEffortWrite(builder.build());
    }
}
