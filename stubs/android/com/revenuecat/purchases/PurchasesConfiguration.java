// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesConfiguration (a billing service).
// The billing stand-in has no server, so the API key reaches no account.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    final Context context;
    final String apiKey;

    PurchasesConfiguration(Context context, String apiKey) {
        this.context = context;
        this.apiKey = apiKey;
    }

    /**
     * RevenueCat's builder has optional setters too; this one has none.
     */
    public static class Builder {

        private final Context context;
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(context.getApplicationContext(), apiKey);
        }
    }
}
