/*
 * Called once when a resorts load ends, with its HTTP result code.
 */
package model;

public interface ResortLoadListener {
    /**
     * result is the HTTP code of the resorts request (-1 when the server was not reached).
     */
    void onLoadComplete(int result);
}
