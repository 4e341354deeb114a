package n1;

import h2.i_2;

/**
 * Stand-in for Play services' telemetry logging client.
 */
public interface t_2 {

    i_2<Void> a(r_2 data);
}
