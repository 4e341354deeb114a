/*
 * Logs in on a background thread. The constructor writes the username and password to the database
 * at once, and doInBackground POSTs the gateway info JSON to the first URL argument. A 2xx reply
 * with an X-AUTH-TOKEN header stores the token, imports the body's device datasets and reports 1.
 * Other replies clear the token and report 2 or 3. A null URL, or a failure before any code is
 * set, reports 0. The listener is called from doInBackground, so it runs on the background thread,
 * not the main thread.
 */
package app.network;

import android.os.AsyncTask;

import app.log.ErrorListener;
import app.log.Logger;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import gateway.GatewayDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<URL, Void, Void> {

    private final GatewayDatabase credentials;

    private final ErrorListener responseHandler;

    public LoginTask(String username, String password, GatewayDatabase credentials,
                     ErrorListener handler) {
        this.credentials = credentials;
        responseHandler = handler;

        // Runs at construction, so the credentials are updated even if the task is never executed.
        // credentials must be non-null.
        credentials.updateLoginCredentials(username, password);
    }

    private void handleResponse(int code) {

        Logger.debug("auth","serverResponseHandler()");

        // Code 1 is set only when the reply carried a token header; every other code goes to
        // onErrorCode.
        if (code == 1) {
            responseHandler.onSuccess("");
        } else {
            responseHandler.onErrorCode(code);
        }
    }

    @Override
    protected Void doInBackground(URL... params){

        HttpsURLConnection connection;
        BufferedInputStream inputStream;
        JSONObject data;

        int responseCode;
        int responseHandlerCode=0;

        try {
            // Locks the class object, so this read and the dataset import below cannot interleave
            // with other code that also locks GatewayDatabase.class.
            synchronized (GatewayDatabase.class) {
                data = credentials.getGatewayInfo();
            }
            Logger.debug("auth","Data to send to server: " + data.toString());

            // Executing with no URL throws ArrayIndexOutOfBoundsException here. The outer catch
            // logs it and the code stays 0.
            if(params[0] != null) {
                connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(params[0].openConnection());

                try {
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type","application/json");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Connection", "close");

                    connection.setChunkedStreamingMode(0);

                    OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(data.toString().getBytes());
                    out.flush();
                    out.close();


                    // getOutputStream has already opened the connection, so this call is ignored.
                    connection.connect();

                    responseCode = connection.getResponseCode();
                    Logger.verbose("auth","Login API call response: "+responseCode);

                    if (responseCode >= 200 && responseCode < 300)
                    {
                        inputStream = new BufferedInputStream(connection.getInputStream());


                        if (connection.getHeaderField("X-AUTH-TOKEN") != null) {
                            credentials.storeAuthToken(connection.getHeaderField("X-AUTH-TOKEN"));
                            responseHandlerCode = 1;
                            try {
                                synchronized (GatewayDatabase.class) {
                                    // The "\A" delimiter makes the whole stream one token. An
                                    // empty body throws NoSuchElementException, which the catch
                                    // below logs, leaving code 1 with the token already stored.
                                    data = new JSONObject(new Scanner(inputStream).useDelimiter("\\A").next());
                                    credentials.importDeviceDatasets(data);
                                }
                            } catch (JSONException e) {
                                Logger.error("auth","Error handling json with exception: " + e.toString());
                                e.printStackTrace();
                            }
                        }
                        else {
                            // A 2xx reply without a token is treated like a rejected login: code 2
                            // and the token cleared.
                            responseHandlerCode = 2;
                            credentials.storeAuthToken(null);
                        }
                    }
                    else {
                        // 403 keeps code 2; any other non-2xx status becomes 3. Both clear the
                        // stored token.
                        responseHandlerCode = 2;

                        if(responseCode == 403 ){
                            credentials.storeAuthToken(null);
                        } else {
                            responseHandlerCode = 3;
                            credentials.storeAuthToken(null);
                        }
                    }
                } catch (Exception ef) {
                    // The code and token keep whatever state they reached before the exception,
                    // e.g. 1 after the token was stored.
                    Logger.error("auth","HTTP traffic exception");
                }
                finally {
                    connection.disconnect();
                }
            }
            else {
                Logger.debug("auth","data was null");
            }

        } catch (IOException except) {
            Logger.error("auth","IOException: " + except.toString());
            except.printStackTrace();

        }catch(Exception e){
            Logger.error("auth","Exception: " + e.toString());
            e.printStackTrace();
        }
        // Always reached, because both catches swallow their exceptions, so the listener hears
        // exactly once per execution.
        handleResponse(responseHandlerCode);
        return null;
    }

}
