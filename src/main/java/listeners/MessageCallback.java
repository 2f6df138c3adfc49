/*
 * Receives a single text message from whatever reports it.
 */
package listeners;

public interface MessageCallback {
    void onMessage(String message);
}
