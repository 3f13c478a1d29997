/*
 * Holds the fields parsed from one Google purchase JSON response. GooglePurchaseInfo fills the
 * public fields directly, and callers read them through the IPurchaseData getters.
 */
package com.belbeza.gs.plugin.storekit.google;

import com.belbeza.gs.plugin.storekit.billing.IPurchaseData;

import java.util.Date;

public class GooglePurchaseData implements IPurchaseData {
    public String orderId;
    public String packageName;
    public String productId;
    /**
     * Null when the response had no purchaseTime or a zero value; getPurchaseDate returns it as
     * is.
     */
    public Date purchaseTime;
    public GooglePurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;

    // Getters
    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public Date getPurchaseDate() {
        return purchaseTime;
    }
}
