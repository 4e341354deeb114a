package app.log;

/**
 * LoginTask reports code 1, a received token, through onSuccess and every other code through
 * onErrorCode.
 */
public interface ErrorListener {

    void onSuccess(String text);
    void onErrorCode(int code);
}
