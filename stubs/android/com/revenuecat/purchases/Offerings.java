// Stand-in for RevenueCat's com.revenuecat.purchases.Offerings (a billing service).
package com.revenuecat.purchases;

import java.util.Map;

public class Offerings {

    private final String currentId;
    private final Map<String, Offering> all;

    Offerings(String currentId, Map<String, Offering> all) {
        this.currentId = currentId;
        this.all = all;
    }

    /** The offering to show now, or null when there is none. */
    public Offering getCurrent() {
        return all.get(currentId);
    }
}
