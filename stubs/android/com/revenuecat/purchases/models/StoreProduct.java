// Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreProduct (a billing service).
package com.revenuecat.purchases.models;

/**
 * In the library StoreProduct is an interface, not this class.
 */
public class StoreProduct {

    private final String id;
    private final String title;
    private final Price price;

    public StoreProduct(String id, String title, Price price) {
        this.id = id;
        this.title = title;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Price getPrice() {
        return price;
    }
}
