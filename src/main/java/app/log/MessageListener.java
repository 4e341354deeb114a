/*
 * Single callback for a text result, such as ActivationTask's code.
 */
package app.log;

public interface MessageListener {

    void onMessage(String text);
}
