package n1;

/**
 * Stand-in for Play services' telemetry client options.
 */
public class u_2 {
}
