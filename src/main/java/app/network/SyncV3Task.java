/*
 * Uploads one gateway's device datasets to the sync_v3 endpoint on an AsyncTask worker thread.
 * doInBackground puts the gateway id, the current device time and the first array given to execute
 * into one JSON object. It posts that through a FirebasePerfUrlConnection-instrumented HTTPS
 * connection and passes a parsed 2xx reply to handleSyncResponse. ResponseListener alone carries
 * outcomes, and it is called on the worker thread.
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
 * Same request flow as SyncV2Task, but it targets sync_v3 and logs under "synccall3". A parsed 2xx
 * reply gives onResult(200, ""), a 2xx reply that is no JSON object or a non-2xx status gives
 * onFailure(0, ""), and other exceptions give onFailure(1, "Unable to contact server").
 */
public class SyncV3Task extends AsyncTask<JSONArray, Void, Boolean> {
    /**
     * Every call to it comes from the worker thread inside doInBackground.
     */
    private final ResponseListener listener;
    /**
     * Sent as the "id" field of the request body.
     */
    private final long gatewayId;

    public SyncV3Task(long gatewayId, ResponseListener listener) {
        this.gatewayId = gatewayId;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The parsed reply is logged before this call and not read here, so any JSON object, even {},
     * is reported as onResult(200, "").
     */
    private void handleSyncResponse(final JSONObject json) {
        Logger.verbose("synccall3", "handleMeasurementsSyncResponse()");
        listener.onResult(200,"");
    }

    @Override
    protected Boolean doInBackground(final JSONArray... params) {
        Logger.verbose("synccall3", "doInBackground()");
        final JSONObject structure = new JSONObject();

        // execute(batch) sends {"id":gatewayId,"gatewayTime":nowMillis,"deviceDatasets":batch}. A
        // null batch drops deviceDatasets, because JSONObject.put removes a key given a null
        // value. A call with no arguments throws at params[0], is logged here, and still sends the
        // first two fields.
        try {
            structure.put("id", gatewayId);
            structure.put("gatewayTime", System.currentTimeMillis());
            structure.put("deviceDatasets", params[0]);
        } catch (Exception e) {
            Logger.error("synccall3", e.toString());
        }

        try {
            Logger.info("synccall3", "WWW sync_v3.php start");

            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL("https://www.vendor.example/api/external/sync_v3.php").openConnection());
            // One-minute connect and read timeouts. A SocketTimeoutException from either falls to
            // the general catch and becomes onFailure(1, ...).
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            // Chunk length 0 streams the body with a platform-chosen chunk size instead of
            // buffering it to compute a Content-Length.
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(structure.toString().getBytes());
            out.flush();
            out.close();

            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            // Any status from 200 to 299 reads the body. Anything else goes to onFailure(0, "")
            // without reading it.
            if (status >= 200 && status < 300) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    // The \\A delimiter returns the whole body as one token. An empty body throws
                    // NoSuchElementException, which becomes onFailure(1, ...) in the general
                    // catch.
                    JSONObject jsonReceive = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
                    Logger.verbose("synccall3", "200 OK response received with json: " + jsonReceive.toString());
                    handleSyncResponse(jsonReceive);
                } catch (JSONException c) {
                    Logger.error("synccall3", "JSONException: " + c.toString());
                    c.printStackTrace();
                    listener.onFailure(0, "");
                }
            } else {
                listener.onFailure(0, "");
            }

            urlConnection.disconnect();
            Logger.info("synccall3", "WWW sync_v3.php stop");
        } catch (FileNotFoundException e) {
            // Only logged; the listener gets no call when this exception occurs.
            Logger.debug("synccall3", "FileNotFoundException:" + e.toString());
        } catch (Exception e) {
            Logger.debug("synccall3", "Something went wrong:" + e.toString());
            listener.onFailure(1, "Unable to contact server");
        }
        // onPostExecute ignores this value, so it says nothing about the sync result.
        return true;
    }

    @Override
    protected void onProgressUpdate(final Void... values) {
    }

    @Override
    protected void onPostExecute(final Boolean success) {
    }

    /**
     * Runs on the UI thread after cancel(). With its empty body the listener hears nothing about a
     * cancelled sync.
     */
    @Override
    protected void onCancelled(final Boolean success) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
