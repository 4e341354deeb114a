package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance Monitoring's URL connection hook: no monitoring runs here, so
 * the connection is handed back as it was given.
 */
public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        // The library wraps an HttpURLConnection in a timing wrapper; here every connection comes
        // back unwrapped.
        return connection;
    }
}
