// Stand-in for the Facebook SDK's com.facebook.GraphResponse (a sign-in service): the raw answer of
// the Graph stand-in (com.facebook.GraphRequest).
package com.facebook;

/**
 * Offers only the raw text, unlike the SDK's, which also parses it.
 */
public class GraphResponse {

    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }
}
