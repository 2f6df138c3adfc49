// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfos (a billing service).
package com.revenuecat.purchases;

import java.util.Map;

public class EntitlementInfos {

    private final Map<String, EntitlementInfo> all;

    EntitlementInfos(Map<String, EntitlementInfo> all) {
        this.all = all;
    }

    /** The entitlement with this identifier, or null when the customer never had it. */
    public EntitlementInfo get(String identifier) {
        return all.get(identifier);
    }
}
