/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.core;

import org.json.JSONObject;

/** One purchase to report: order, product, amount in minor units, currency, payment method. */
public final class TapTapPurchasedEvent {
    private final String orderId;
    private final String productName;
    private final long amount;
    private final String currencyType;
    private final String paymentMethod;
    private final JSONObject properties;

    public TapTapPurchasedEvent(String orderId, String productName, long amount,
            String currencyType, String paymentMethod, JSONObject properties) {
        this.orderId = orderId;
        this.productName = productName;
        this.amount = amount;
        this.currencyType = currencyType;
        this.paymentMethod = paymentMethod;
        this.properties = properties;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public long getAmount() {
        return amount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
