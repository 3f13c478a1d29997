/*
 * Declares the store billing contract: setup, listing lookup for one-time and subscription
 * products, buying and subscribing from an Activity, ownership checks, consumption and
 * activity-result forwarding, with a nested callback interface for outcomes.
 */
package com.belbeza.gs.plugin.storekit.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IBillingManager {

    void initialize();

    boolean loadOwnedPurchases();

    void setReceiptValidation(boolean validate);

    boolean isOneTimePurchaseSupported();

    ISkuDetails getPurchaseListingDetails(String productId);

    /**
     * Batch form of the single-id lookup: takes a list of product ids and returns a list of
     * details.
     */
    List<ISkuDetails> getPurchaseListingDetails(List<String> productIds);

    ISkuDetails getSubscriptionListingDetails(String productId);

    List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds);

    boolean purchase(Activity activity, String productId);

    boolean subscribe(Activity activity, String productId);

    boolean isSubscribed(String productId);

    IPurchaseInfo getSubscriptionPurchaseInfo(String productId);

    boolean isPurchased(String productId);

    IPurchaseInfo getPurchaseInfo(String productId);

    boolean consumePurchase(String productId, String paymentToken);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Callback side of the manager, reporting initialization success or failure, purchases,
     * restored history, loaded purchases, and errors with a code, product id and Throwable.
     */
    public interface IBillingHandler {

        void onBillingInitialized();
        void onBillingInitializeFail(int errorCode, Throwable error);
        void onProductPurchased(String productId, IPurchaseInfo purchaseInfo);
        void onPurchaseHistoryRestored();
        void onBillingError(int errorCode, String productId, Throwable error);
        void onPurchasesLoaded();

    }
}
