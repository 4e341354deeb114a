package x1;

/**
 * Stand-in for Play services' feature list of the telemetry API.
 */
public final class d_2 {

    public static final d_2 a = new d_2();

    private d_2() {
    }
}
