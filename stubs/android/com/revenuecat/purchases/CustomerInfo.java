// Stand-in for RevenueCat's com.revenuecat.purchases.CustomerInfo (a billing service).
package com.revenuecat.purchases;

public class CustomerInfo {

    private final EntitlementInfos entitlements;

    CustomerInfo(EntitlementInfos entitlements) {
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
