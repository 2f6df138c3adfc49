// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfo (a billing service).
package com.revenuecat.purchases;

public class EntitlementInfo {

    private final boolean active;

    EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
