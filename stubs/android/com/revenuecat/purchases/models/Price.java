// Stand-in for RevenueCat's com.revenuecat.purchases.models.Price (a billing service).
package com.revenuecat.purchases.models;

import java.text.NumberFormat;
import java.util.Currency;

public class Price {

    private final long amountMicros;
    private final String currencyCode;

    public Price(long amountMicros, String currencyCode) {
        this.amountMicros = amountMicros;
        this.currencyCode = currencyCode;
    }

    /** The amount in the currency, formatted for the default locale, e.g. "€4.99". */
    public String getFormatted() {
        // RevenueCat gets this text from the store; here it is formatted locally.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(amountMicros / 1000000.0);
    }
}
