package n1;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' telemetry logging client. The library's own interface asks for the
 * API key that only its API client, which needs Play services on the phone, can give.
 */
public interface t_2 {

    Task<Void> log(TelemetryData data);
}
