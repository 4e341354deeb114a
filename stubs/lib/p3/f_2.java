package p3;

import android.util.Log;

/**
 * Stand-in for Crashlytics' logger: writes to the Android log.
 */
public final class f_2 {

    private static final f_2 LOGGER = new f_2();
    private static final String TAG = "FirebaseCrashlytics";

    public static f_2 f() {
        return LOGGER;
    }

    public void b(String text) {
        Log.d(TAG, text);
    }

    public void i(String text) {
        Log.i(TAG, text);
    }
}
