/*
 * Purchase states, picked by ordinal from the parsed purchaseState integer.
 */
package com.belbeza.gs.plugin.storekit.google;

public enum GooglePurchaseState
{
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
