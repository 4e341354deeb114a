package p1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Plain stand-in for the telemetry service of Play services, a host that can't be had here: it
 * keeps what it is sent.
 */
public final class a_2 {

    public static final List<TelemetryData> RECEIVED = new CopyOnWriteArrayList<>();

    public void a0(TelemetryData data) {
        RECEIVED.add(data);
    }
}
