package p1;

import android.content.Context;

import n1.u_2;

/**
 * Stand-in for Play services' builder of the telemetry client.
 */
public final class c_2 extends l1.a_2.a_3<e_2, u_2> {

    @Override
    public e_2 a(Context context, u_2 options) {
        return new e_2();
    }
}
