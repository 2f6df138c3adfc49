/*
 * Told when a typed request starts and when its response body arrives.
 */
package listeners;

import types.RequestType;

public interface RequestListener {
    void onRequestStarted(RequestType type);

    void onResponse(RequestType type, String body);
}
