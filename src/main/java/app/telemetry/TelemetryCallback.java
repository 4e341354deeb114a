package app.telemetry;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall<p1.e_2, TaskCompletionSource<Void>> {

    public final TelemetryData data;

    public TelemetryCallback(TelemetryData data) {
        this.data = data;
    }

    /**
     * Both arguments are cast, so any other type throws ClassCastException. setResult(null) runs
     * only after a0 returns without throwing.
     */
    @Override
    public final void accept(p1.e_2 telemetryClient, TaskCompletionSource<Void> taskSource) {
        telemetryClient.getService().a0(data);
        taskSource.setResult(null);
    }
}
