// Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreTransaction (a billing service):
// the record of one purchase.
package com.revenuecat.purchases.models;

/**
 * Unlike RevenueCat's, offers no getters for these fields.
 */
public class StoreTransaction {

    private final String orderId;
    private final String productId;
    private final long purchaseTime;

    public StoreTransaction(String orderId, String productId, long purchaseTime) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
    }
}
