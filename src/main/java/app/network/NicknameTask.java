/*
 * Looks up nicknames for a list of owner ids by posting them as JSON over HTTPS on an AsyncTask
 * worker thread. doInBackground builds the body and sends it through a
 * FirebasePerfUrlConnection-wrapped connection. Only a 2xx reply that parses as a JSON object
 * reaches ResponseListener.onJson. Non-2xx statuses, parse failures, network errors and
 * cancellation are only logged or ignored, so the listener hears nothing in those cases.
 */
package app.network;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.log.ResponseListener;

public class NicknameTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Its only call, onJson, is made from the worker thread.
     */
    private final ResponseListener listener;
    private final List<Long> ownerIds;

    public NicknameTask(List<Long> ownerIds, ResponseListener listener) {
        this.ownerIds = ownerIds;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // For ownerIds [5, 9] the body is {"ids":[5,9]}, and an empty list sends {"ids":[]}. A
        // null list throws in the loop; the exception is logged and the request still goes out as
        // {}.
        JSONObject structure = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (Long l : ownerIds) {
                ids.put(l);
            }

            structure.put("ids", ids);
        } catch (Exception e) {
            Logger.error("syncowner", e.toString());
        }

        try {
            Logger.info("syncowner", "WWW get_nickname.php start");

            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL("https://www.vendor.example/api/consumer/get_nickname.php").openConnection());
            // Ten-second connect and read timeouts. A timeout ends in the general catch, where it
            // is only logged.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(structure.toString().getBytes());
            out.flush();
            out.close();

            urlConnection.connect();
            int status = urlConnection.getResponseCode();
            // The listener is given 200 for any 2xx status, so a 201 reply is also reported as
            // 200.
            if (status >= 200 && status < 300) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    // The \\A delimiter reads the whole body as one string. An empty body makes
                    // next() throw NoSuchElementException, which the outer catch only logs.
                    JSONObject jsonReceive = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
                    Logger.verbose("syncowner", "200 OK response received with json: " + jsonReceive.toString());
                    listener.onJson(200, jsonReceive);
                } catch (JSONException c) {
                    Logger.error("syncowner", "JSONException: " + c.toString());
                    c.printStackTrace();
                }
            }

            urlConnection.disconnect();
            Logger.info("syncowner", "WWW get_nickname.php stop");
        } catch (FileNotFoundException e) {
            Logger.debug("syncowner", "FileNotFoundException:" + e.toString());
        } catch (Exception e) {
            Logger.debug("syncowner", "Something went wrong:" + e.toString());
        }
        // onPostExecute ignores this value, so it carries no outcome.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
    }

    /**
     * The empty body means a cancelled lookup sends the listener nothing.
     */
    @Override
    protected void onCancelled() {
    }
}
