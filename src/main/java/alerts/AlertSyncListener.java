/*
 * Callbacks made around the single POST of AlertSubscriptionSync.
 */
package alerts;

public interface AlertSyncListener {
    void onSyncStarted();

    /**
     * responseCode is the HTTP code (-1 when the server was not reached), body the answer.
     */
    void onSyncFinished(int responseCode, String body);
}
