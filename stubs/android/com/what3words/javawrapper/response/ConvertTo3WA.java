// Stand-in for the what3words wrapper's com.what3words.javawrapper.response.ConvertTo3WA (an address
// service).
package com.what3words.javawrapper.response;

/**
 * Only words here; the what3words response also carries an error.
 */
public class ConvertTo3WA {

    private final String words;

    public ConvertTo3WA(String words) {
        this.words = words;
    }

    /** The address as "word.word.word", or null when the request failed. */
    public String getWords() {
        return words;
    }
}
