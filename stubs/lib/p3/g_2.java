package p3;

import java.io.File;

/**
 * Stand-in for Crashlytics' provider of a session's native files.
 */
public interface g_2 {

    File a();

    File b();

    File c();

    File d();

    File e();

    File f();
}
