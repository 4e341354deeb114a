/*
 * Declares the single method through which a token request reports its outcome.
 */
package app.log;

/**
 * Receives DisposableTokenTask's outcome: code 0 with the token, or -1 with null.
 */
public interface TokenCallback {

    void onResult(int code, String token);
}
