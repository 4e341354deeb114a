package app.log;

/**
 * LoginTask reports code 1 through onError and every other code through onErrorCode.
 */
public interface ErrorListener {

    void onError(String text);
    void onErrorCode(int code);
}
