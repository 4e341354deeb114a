package n1;

/**
 * Stand-in for Play services' telemetry data.
 */
public class r_2 {
}
