package p1;

/**
 * Stand-in for Play services' telemetry client: connected to the telemetry service.
 */
public final class e_2 {

    private final a_2 service = new a_2();

    public a_2 getService() {
        return service;
    }
}
