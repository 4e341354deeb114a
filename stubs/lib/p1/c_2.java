package p1;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryLoggingOptions;

/**
 * Stand-in for Play services' builder of the telemetry client.
 */
public final class c_2 extends l1.a_2.AbstractClientBuilder<e_2, TelemetryLoggingOptions> {

    @Override
    public e_2 buildClient(Context context, TelemetryLoggingOptions options) {
        return new e_2();
    }
}
