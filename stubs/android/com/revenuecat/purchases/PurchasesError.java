// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesError (a billing service).
package com.revenuecat.purchases;

/**
 * Only a message; RevenueCat's also has an error code.
 */
public class PurchasesError {

    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
