// Stand-in for RevenueCat's com.revenuecat.purchases.Offering (a billing service).
package com.revenuecat.purchases;

import java.util.List;

/**
 * Lacks the library's identifier and package shortcuts.
 */
public class Offering {

    private final List<Package> availablePackages;

    Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
