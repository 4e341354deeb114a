/*
 * Uploads one gateway's device datasets to the sync_v2 endpoint over HTTPS on an AsyncTask worker
 * thread. doInBackground wraps the first JSONArray given to execute in a request object with the
 * gateway id and the current device time. It posts this through a
 * FirebasePerfUrlConnection-instrumented connection and hands a parsed 2xx reply to
 * handleSyncResponse. The reply's content is only logged, never interpreted. ResponseListener is
 * called on the worker thread.
 */
package app.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.log.ResponseListener;

/**
 * Sends one batch of device datasets from this gateway to sync_v2. A parsed 2xx reply gives
 * onResult(200, ""), a 2xx reply that is no JSON object or a non-2xx status gives
 * onFailure(0, ""), and other exceptions give onFailure(1, "Unable to contact server").
 */
public class SyncV2Task extends AsyncTask<JSONArray, Void, Boolean> {
    private final ResponseListener listener;
    /**
     * Sent as the "id" field of the request body.
     */
    private final long gatewayId;

    public SyncV2Task(long gatewayId, ResponseListener listener) {
        this.gatewayId = gatewayId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * json is not read, so even {"status":"error"} yields onResult(200, "").
     */
    private void handleSyncResponse(final JSONObject json) {
        Logger.verbose("synccall", "handleMeasurementsSyncResponse()");
        listener.onResult(200,"");
    }

    @Override
    protected Boolean doInBackground(final JSONArray... params) {
        Logger.verbose("synccall", "doInBackground()");
        final JSONObject structure = new JSONObject();

        // With execute(batch) the body is
        // {"id":gatewayId,"gatewayTime":nowMillis,"deviceDatasets":batch}. Called with no
        // arguments, params[0] throws; the error is logged and the request still goes out with
        // only id and gatewayTime.
        try {
            structure.put("id", gatewayId);
            // Device wall-clock time in milliseconds since the Unix epoch, taken when the body is
            // built rather than when it is sent.
            structure.put("gatewayTime", System.currentTimeMillis());
            structure.put("deviceDatasets", params[0]);
        } catch (Exception e) {
            Logger.error("synccall", e.toString());
        }

        try {
            Logger.info("synccall", "WWW sync_v2.php start");

            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL("https://www.vendor.example/api/external/sync_v2.php").openConnection());
            // Sixty seconds each, so a stalled connect or read can hold the worker thread for a
            // minute before a SocketTimeoutException becomes onFailure(1, ...).
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            // Chunk length 0 lets the platform choose the size, so the batch is streamed without a
            // Content-Length header rather than buffered whole first.
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(structure.toString().getBytes());
            out.flush();
            out.close();

            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            if (status >= 200 && status < 300) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    // The \\A delimiter reads the whole reply as one token. An empty 2xx body
                    // makes next() throw NoSuchElementException, which ends in the general catch
                    // as onFailure(1, ...) rather than code 0.
                    JSONObject jsonReceive = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
                    Logger.verbose("synccall", "200 OK response received with json: " + jsonReceive.toString());
                    handleSyncResponse(jsonReceive);
                } catch (JSONException c) {
                    Logger.error("synccall", "JSONException: " + c.toString());
                    c.printStackTrace();
                    listener.onFailure(0, "");
                }
            } else {
                listener.onFailure(0, "");
            }

            urlConnection.disconnect();
            Logger.info("synccall", "WWW sync_v2.php stop");
        } catch (FileNotFoundException e) {
            // This exception is only logged; the listener receives no call for it.
            Logger.debug("synccall", "FileNotFoundException:" + e.toString());
        } catch (Exception e) {
            Logger.debug("synccall", "Something went wrong:" + e.toString());
            listener.onFailure(1, "Unable to contact server");
        }
        // onPostExecute ignores this value; it does not reflect the sync outcome.
        return true;
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
    }

    @Override
    protected void onPostExecute(final Boolean success) {
    }

    /**
     * Runs on the UI thread after cancel(). Its empty body means a cancelled sync sends the
     * listener nothing.
     */
    @Override
    protected void onCancelled(final Boolean success) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
