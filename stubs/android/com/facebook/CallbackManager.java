// Stand-in for the Facebook SDK's com.facebook.CallbackManager (a sign-in service): hands an
// activity result to the handler registered for its request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a concrete class here, whereas the SDK's CallbackManager is an interface whose
 * Factory.create returns an implementation.
 */
public final class CallbackManager {

    /** Answers the result of one kind of request, e.g. the log-in. */
    public interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns true when the result belonged to a registered request and was handled. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        return handler != null && handler.onActivityResult(resultCode, data);
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
