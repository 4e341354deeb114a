/*
 * Activates a device with a server on a background thread. It builds JSON from the colon-separated
 * hex address and the name, POSTs it over HTTPS with the stored auth token, and reads the reply.
 * Ownership is recorded and the catcher renamed only on a 2xx reply whose JSON status is 0. The
 * final code is turned into a string and handed to the listener in onPostExecute. -1 means no HTTP
 * response code was obtained.
 */
package app.network;

import android.os.AsyncTask;

import app.log.Logger;
import app.log.MessageListener;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import gateway.GatewayDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationTask extends AsyncTask<Void,Void,String> {

    // =============================================================================================
    // ATTRIBUTES
    // =============================================================================================

    private final String deviceId;
    /**
     * Sent to the server as "name" and also stored as the catcher's name on success.
     */
    private final String deviceName;
    private final MessageListener callback;
    private final GatewayDatabase store;

    // =============================================================================================
    // CONSTRUCTOR
    // =============================================================================================

    public ActivationTask(GatewayDatabase store, String name, String id, MessageListener callback) {
        super();

        this.store = store;
        deviceName = name;
        deviceId = id;
        this.callback = callback;
    }

    /**
     * Removes the colons and parses the rest as one base-16 number, e.g. "00:00:00:00:01:0A"
     * becomes "00000000010A", which is 266. A six-part address fits in 48 bits. A non-hex part or
     * an empty address throws NumberFormatException, which is not caught here.
     */
    private JSONObject buildDeviceJson(String address) {

        // Build device ID to send to server
        String[] parts = address.split(":");

        String ids = "";
        for (String id : parts ) {
            ids += id;
        }
        Long addressLong = Long.parseLong(ids, 16);

        // Build Json object to send to server
        JSONObject addJson = new JSONObject();
        try {
            addJson.put("id", addressLong);
            addJson.put("name", deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addJson;
    }


    /**
     * Joins all lines with their line terminators dropped. On an IOException it returns what was
     * read so far, and the stream is closed in every case.
     */
    private String readStream(InputStream is) {

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                is.close();
            } catch (IOException ef) {
                ef.printStackTrace();
            }
        }
        return total.toString();
    }




    @Override
    protected String doInBackground(Void... params) {

        Logger.debug("BtGw-das","doInBackground()");

        // Stays -1 if anything fails before getResponseCode returns.
        int responseCode = -1;

        // Called outside the try, so a malformed address makes doInBackground throw rather than
        // return a code.
        JSONObject addJson = buildDeviceJson(deviceId);

        HttpsURLConnection connection = null;

        try {
            URL url = new URL ("https://www.vendor.example/api/consumer/activate.php");

            connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);

            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type","application/json");
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AUTH-TOKEN", store.getAuthToken());
            connection.setRequestProperty("Connection", "close");

            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            connection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());

            out.write(addJson.toString().getBytes());
            out.flush();
            out.close();

            // Response from server after POST
            responseCode = connection.getResponseCode();

            Logger.verbose("BtGw-das", responseCode + connection.getResponseMessage() );

            if (responseCode >= 200 && responseCode < 300) {

                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                String response = readStream(inputStream);

                JSONObject deviceCallJson = new JSONObject(response);

                Logger.verbose("BtGw-das", deviceCallJson.toString());

                // The body's status replaces the HTTP code, so HTTP 200 with {"status":0} returns
                // "0". Without a status field the HTTP code, e.g. 200, is kept.
                if (deviceCallJson.has("status")) {
                    responseCode = deviceCallJson.getInt("status");
                }

                // Only a body status of 0 counts as success. A 2xx reply without a status never
                // reaches this branch with 0, so nothing is stored.
                if (responseCode == 0) {
                    store.setOwner(deviceId);
                    // Set catcher name to the given device name
                    store.renameCatcher(deviceId, deviceName);
                }
            }
        } catch (Exception except) {
            // Catches failures such as a body that is not JSON and logs them. The code set so far
            // is still returned.
            Logger.error("BtGw-das", "HTTP traffic exception" + "   " + except.toString());
        }
        finally {
            if(connection!=null) {
                connection.disconnect();
            }
        }
        return String.valueOf(responseCode);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with the code string from doInBackground, e.g. "-1" when no
        // reply arrived.
        callback.onMessage(result);
    }

}
