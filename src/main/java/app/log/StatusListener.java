package app.log;

/**
 * Callbacks for progress, codes, retries and state, with onDone as the end signal.
 */
public interface StatusListener {

    void onStatus(String progress, int value, int max);

    void onCode(int code);

    void onRetry(int retry);

    void onState(int state);

    void onDone();
}
