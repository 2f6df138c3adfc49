/*
 * For each request, onResponse comes first and onFinished after it, both given the request's
 * action.
 */
package ui;

import auth.AuthAction;

/**
 * Told the server's answer to an AuthTask request, then that the request is over.
 */
public interface AuthListener {
    void onResponse(AuthAction action, String response);
    void onFinished(AuthAction action);
}
