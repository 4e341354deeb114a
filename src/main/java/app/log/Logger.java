/*
 * Each level method first writes to Android Log with the matching priority. It then passes the
 * same tag and message to log with buffer 0 and returns log's result, which is always 0.
 */
package app.log;

import android.util.Log;

public final class Logger {

    public static int debug(String tag, String msg) {
        Log.d(tag, msg);
        return Logger.log(0, Log.DEBUG, tag, msg);
    }

    public static int error(String tag, String msg) {
        Log.e(tag, msg);
        return Logger.log(0, Log.ERROR, tag, msg);
    }

    public static int info(String tag, String msg) {
        Log.i(tag, msg);
        return Logger.log(0, Log.INFO, tag, msg);
    }

    public static int verbose(String tag, String msg) {
        Log.v(tag, msg);
        return Logger.log(0, Log.VERBOSE, tag, msg);
    }

    public static int warning(String tag, String msg) {
        Log.w(tag, msg);
        return Logger.log(0, Log.WARN, tag, msg);
    }

    /**
     * Ignores all four arguments and returns 0.
     */
    public static int log(int bufferID, int priority, String tag, String message) {
        return 0;
    }
}
