// Stand-in for RevenueCat's com.revenuecat.purchases.PurchaseParams (a billing service). The
// billing stand-in shows no store screen, so the activity is not kept.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {

    final Package storePackage;

    PurchaseParams(Package storePackage) {
        this.storePackage = storePackage;
    }

    public static class Builder {

        private final Package storePackage;

        public Builder(Activity activity, Package storePackage) {
            this.storePackage = storePackage;
        }

        public PurchaseParams build() {
            return new PurchaseParams(storePackage);
        }
    }
}
