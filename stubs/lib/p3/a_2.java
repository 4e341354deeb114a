package p3;

import u3.d0_2;

/**
 * Stand-in for Crashlytics' native component.
 */
public interface a_2 {

    g_2 a(String sessionId);

    boolean b();

    void c(String sessionId, String generator, long startedAt, d0_2 data);

    boolean d(String sessionId);
}
