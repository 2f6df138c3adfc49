/*
 * Hands back a Boolean result, which the type allows to be null.
 */
package model;

public interface BooleanCallback {
    void onResult(Boolean result);
}
