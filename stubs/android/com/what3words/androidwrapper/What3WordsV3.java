// Stand-in for the what3words Android wrapper's com.what3words.androidwrapper.What3WordsV3 (an
// address service). Its requests compute the three-word address here, from the coordinates alone
// (see ConvertTo3WARequest); nothing is fetched.
package com.what3words.androidwrapper;

import android.content.Context;

import com.what3words.javawrapper.request.ConvertTo3WARequest;
import com.what3words.javawrapper.request.Coordinates;

public class What3WordsV3 {

    private final String apiKey;

    /**
     * The context is ignored here, unlike in the what3words wrapper.
     */
    public What3WordsV3(String apiKey, Context context) {
        this.apiKey = apiKey;
    }

    public ConvertTo3WARequest.Builder convertTo3wa(Coordinates coordinates) {
        return new ConvertTo3WARequest.Builder(apiKey, coordinates);
    }
}
