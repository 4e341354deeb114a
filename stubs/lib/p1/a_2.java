package p1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n1.r_2;

/**
 * Plain stand-in for the telemetry service of Play services, a host that can't be had here: it
 * keeps what it is sent.
 */
public final class a_2 {

    public static final List<r_2> RECEIVED = new CopyOnWriteArrayList<>();

    public void a0(r_2 data) {
        RECEIVED.add(data);
    }
}
