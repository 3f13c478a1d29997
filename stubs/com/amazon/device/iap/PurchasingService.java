/*
 * Stand-in for Amazon's IAP SDK (a billing service that no registry here serves; not rebuilt):
 * the calls the app makes. Each answers through the registered listener on the main thread,
 * from the store in StandInAppstore.current.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;

import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * The SDK's request calls return a RequestId; here these calls return nothing.
     */
    public static void getUserData() {
        final PurchasingListener target = listener;
        answer(new Runnable() { public void run() { target.onUserDataResponse(StandInAppstore.current.userData()); } });
    }

    public static void getProductData(final Set<String> skus) {
        final PurchasingListener target = listener;
        answer(new Runnable() { public void run() { target.onProductDataResponse(StandInAppstore.current.productData(skus)); } });
    }

    /**
     * Here reset is ignored and every receipt in the ledger comes back, whereas the SDK with reset
     * false gives only updates since the previous call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener target = listener;
        answer(new Runnable() { public void run() { target.onPurchaseUpdatesResponse(StandInAppstore.current.purchaseUpdates()); } });
    }

    public static void purchase(final String sku) {
        final PurchasingListener target = listener;
        answer(new Runnable() { public void run() { target.onPurchaseResponse(StandInAppstore.current.purchase(sku)); } });
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        StandInAppstore.current.fulfill(receiptId);
    }

    private static void answer(Runnable response) {
        if (listener == null) throw new IllegalStateException("No PurchasingListener registered.");
        new Handler(Looper.getMainLooper()).post(response);
    }
}
