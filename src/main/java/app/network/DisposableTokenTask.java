/*
 * Exchanges a username and password for a one-off token by posting them as JSON over HTTPS on an
 * AsyncTask worker thread. doInBackground builds the body, sends it through a
 * FirebasePerfUrlConnection-wrapped connection, and passes a parsed 2xx reply to
 * handleTokenResponse. Outcomes reach the caller only through TokenCallback.onResult: code 0 with
 * the token, or -1 with null.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.log.TokenCallback;

public class DisposableTokenTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Calls from doInBackground and handleTokenResponse run on the worker thread; onCancelled
     * calls it on the UI thread.
     */
    private final TokenCallback callback;
    private final String username;
    private final String password;

    public DisposableTokenTask(TokenCallback callback, String username, String password) {
        this.callback = callback;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * For example, {"token":"abc"} gives onResult(0, "abc"). A reply without a token key, or one
     * where reading it throws JSONException, gives onResult(-1, null).
     */
    private void handleTokenResponse(final JSONObject json) {
        // The response carries the token, so its content is not logged
        Logger.debug("SLTC","Json response received");
        try {
            if (json.has("token")) {
                String token = json.getString("token");
                callback.onResult(0, token);
            } else {
                callback.onResult(-1, null);
            }

        } catch (JSONException c) {
            // some definition of error
            callback.onResult(-1, null);
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // A null username or password does not throw here, because JSONObject.put removes the key
        // for a null value.
        final JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
        } catch (Exception e) {
            callback.onResult(-1, null);
        }

        try {

            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument((new URL("https://www.vendor.example/api/consumer/disposable_token.php")).openConnection());
            // Ten-second connect and read timeouts. Chunk length 0 lets the platform pick the
            // chunk size, so the body is streamed without a Content-Length header.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setChunkedStreamingMode(0);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(json.toString().getBytes());
            out.flush();
            out.close();

            urlConnection.connect();

            int status = urlConnection.getResponseCode();
            // Only a 2xx status reads the body. A 403 and every other status end in the same
            // onResult(-1, null).
            if (status >= 200 && status < 300) {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                try {
                    // The \\A delimiter makes Scanner return the whole stream as one token. An
                    // empty body makes next() throw NoSuchElementException, which lands in the
                    // general catch with the same -1 result.
                    JSONObject jsonReceive = new JSONObject(new Scanner(in).useDelimiter("\\A").next());
                    Logger.verbose("SLTC","200 OK response received");
                    handleTokenResponse(jsonReceive);
                } catch (JSONException c) {
                    Logger.error("SLTC","JSONException: " + c.toString());
                    c.printStackTrace();
                    // some definition of error
                    callback.onResult(-1, null);
                }


            } else if (status == 403) {
                // some definition of error
                callback.onResult(-1, null);
            } else {
                // some definition of error
                callback.onResult(-1, null);
            }

            urlConnection.disconnect();
        } catch (FileNotFoundException e) {
            Logger.warning("SLTC", "FileNotFoundException:" + e.toString());
            // some definition of error
            callback.onResult(-1, null);
        } catch (Exception e) {
            Logger.warning("SLTC", "Something went wrong:" + e.toString());
            // some definition of error
            callback.onResult(-1, null);
        }
        // onPostExecute ignores this value, so true says nothing about success.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
    }

    /**
     * Runs on the UI thread after cancel(), so the caller still gets a -1 result.
     */
    @Override
    protected void onCancelled() {
        // some definition of error
        callback.onResult(-1, null);
    }
}
