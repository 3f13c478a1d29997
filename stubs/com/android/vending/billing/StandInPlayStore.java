/*
 * Stand-in for the Play Store's billing service (a billing service, not rebuilt here): an
 * in-process store with a catalogue that whoever plays the store fills, and a ledger of owned
 * purchases. It answers unpaid: its buy screen ends as "user cancelled" and nothing is bought.
 * It makes no signing key, so the purchases it records carry no signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInPlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> ledger = new LinkedHashMap<>();
    private JSONObject pendingPurchase;

    public StandInPlayStore(Context context) {
        this.context = context;
    }

    /** Whether the user pays at the buy screen: never, for this stand-in. */
    protected boolean isPaid() {
        return false;
    }

    /** Lists a product ("inapp") or subscription ("subs") in the catalogue. */
    public synchronized void addProduct(String type, String sku, String title, String price, long priceMicros, String currency) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", title).put("price", price).put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(sku);
            if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
        }
        Bundle result = response(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = catalogue.get(sku);
        if (product == null || !type.equals(product.optString("type"))) return response(ITEM_UNAVAILABLE);
        if (ledger.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        try {
            pendingPurchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("autoRenewing", "subs".equals(type));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle result = response(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /** The buy screen's answer to the last buy intent: the result handed back to the activity. */
    public synchronized Instrumentation.ActivityResult answerBuyScreen() {
        Intent data = new Intent();
        if (pendingPurchase == null || !isPaid()) {
            pendingPurchase = null;
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        ledger.put(pendingPurchase.optString("productId"), pendingPurchase);
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", pendingPurchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
        pendingPurchase = null;
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /**
     * The continuationToken is ignored and every owned purchase of the type comes back in one
     * bundle with no INAPP_CONTINUATION_TOKEN, unlike the Play Store, which can split a long list
     * and hand back a token for the next page.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : ledger.values()) {
            String sku = purchase.optString("productId");
            if (!type.equals(catalogue.get(sku).optString("type"))) continue;
            skus.add(sku);
            purchases.add(purchase.toString());
            signatures.add("");
        }
        Bundle result = response(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : ledger.values()) {
            if (purchase.optString("purchaseToken").equals(purchaseToken)) {
                ledger.remove(purchase.optString("productId"));
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
