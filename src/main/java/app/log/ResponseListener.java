/*
 * Callbacks for a request outcome: text, JSON body, or failure, each coded.
 */
package app.log;

import org.json.JSONObject;

public interface ResponseListener {

    void onResult(int code, String text);

    void onJson(int code, JSONObject json);

    void onFailure(int code, String text);
}
