// Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (a billing service). Offerings come
// from a small catalogue kept here: one current offering "default" with a monthly and an annual
// package. Billing answers unpaid: there is no store account, so a purchase ends in onError and the
// customer has no active entitlement, unless a test's own call to setTestStoreAccountPaid(true)
// gives the store an account that pays; then a purchase completes and makes "premium" active.
// Every answer is posted to the main looper.
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Purchases {

    /** The entitlement every package of the catalogue unlocks. */
    private static final String ENTITLEMENT = "premium";
    private static final String CURRENT_OFFERING = "default";

    private static Purchases sharedInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The entitlements bought. */
    private final Set<String> purchasedEntitlements = new HashSet<>();
    private boolean storeAccountPaid = false;

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        // The configuration is ignored, and each call replaces the shared instance with a new one,
        // so entitlements bought and a paying test account are lost.
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured: call Purchases.configure first");
        }
        return sharedInstance;
    }

    /**
     * Test hook: gives the store of the configured instance an account that pays (true) or takes
     * it away (false). Each configure starts without one.
     */
    public static void setTestStoreAccountPaid(boolean paid) {
        getSharedInstance().storeAccountPaid = paid;
    }

    public void getOfferings(final ReceiveOfferingsCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(catalogue());
            }
        });
    }

    public void purchase(PurchaseParams params, final PurchaseCallback callback) {
        final StoreProduct product = params.storePackage.getProduct();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!storeAccountPaid) {
                    callback.onError(new PurchasesError("Purchases are not available: no store account"), false);
                    return;
                }
                StoreTransaction transaction = new StoreTransaction(UUID.randomUUID().toString(), product.getId(),
                        System.currentTimeMillis());
                purchasedEntitlements.add(ENTITLEMENT);
                callback.onCompleted(transaction, customerInfo());
            }
        });
    }

    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceived(customerInfo());
            }
        });
    }

    /** Only the entitlements bought are listed, all active. */
    private CustomerInfo customerInfo() {
        Map<String, EntitlementInfo> entitlements = new HashMap<>();
        for (String identifier : purchasedEntitlements) {
            entitlements.put(identifier, new EntitlementInfo(true));
        }
        return new CustomerInfo(new EntitlementInfos(entitlements));
    }

    private static Offerings catalogue() {
        List<Package> packages = new ArrayList<>();
        packages.add(new Package(new StoreProduct("premium_monthly", "Premium (1 month)", new Price(4990000L, "EUR"))));
        packages.add(new Package(new StoreProduct("premium_annual", "Premium (1 year)", new Price(29990000L, "EUR"))));
        Map<String, Offering> all = new HashMap<>();
        all.put(CURRENT_OFFERING, new Offering(packages));
        return new Offerings(CURRENT_OFFERING, all);
    }
}
