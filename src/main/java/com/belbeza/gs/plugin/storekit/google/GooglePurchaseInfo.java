/*
 * Wraps one Google purchase response string and its signature, and parses the JSON once in the
 * constructor into a GooglePurchaseData. The raw string and signature are kept unchanged for the
 * getters. getStorekitData copies the parsed fields into a StorekitReceiptData for the shared
 * receipt model.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.util.Log;

import com.belbeza.gs.plugin.storekit.billing.IPurchaseData;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseInfo implements IPurchaseInfo {
    private static final String LOG_TAG = "gs.PurchaseInfo";

    public final String responseData;
    public final String signature;
    public final GooglePurchaseData purchaseData;

    public GooglePurchaseInfo(final String responseData, final String signature) {
        this.responseData = responseData;
        this.signature = signature;

        // Parsing runs here, so purchaseData stays null for the object's whole life if the JSON is
        // malformed or lacks purchaseToken.
        purchaseData = parseResponseDataImpl();
    }

    private GooglePurchaseData parseResponseDataImpl() {
        try {
            final JSONObject o = new JSONObject(responseData);

            final GooglePurchaseData purchaseData = new GooglePurchaseData();

            // optString gives an empty string for a missing key, so absent optional fields do not
            // fail the parse.
            purchaseData.orderId = o.optString("orderId");
            purchaseData.packageName = o.optString("packageName");
            purchaseData.productId = o.optString("productId");
            final long purchaseTime = o.optLong("purchaseTime", 0);
            purchaseData.purchaseTime = (purchaseTime != 0 ? new Date(purchaseTime) : null);
            // The integer is used as an ordinal: 0 is PurchasedSuccessfully and 2 is Refunded, and
            // a missing field defaults to 1, Canceled.
            purchaseData.purchaseState = GooglePurchaseState.values()[o.optInt("purchaseState", 1)];
            purchaseData.developerPayload = o.optString("developerPayload");
            // This is the only required field: getString throws JSONException when it is absent,
            // which sends control to the catch, and the method returns null.
            purchaseData.purchaseToken = o.getString("purchaseToken");
            purchaseData.autoRenewing = o.optBoolean("autoRenewing");

            return purchaseData;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to parse response data", e);
        }

        return null;
    }

    @Override
    public String getResponseData() {
        return this.responseData;
    }

    @Override
    public String getSignature() {
        return this.signature;
    }

    @Override
    public IPurchaseData getPurchaseData() {
        return this.purchaseData;
    }

    @Override
    public StorekitReceiptData getStorekitData() {
        final StorekitReceiptData r = new StorekitReceiptData();

        r.orderId = purchaseData.orderId;
        r.productId = purchaseData.productId;
        // Reverses the parse by turning a null date back into 0L.
        r.purchaseTime = (purchaseData.purchaseTime != null ? purchaseData.purchaseTime.getTime() : 0L);
        r.developerPayload = purchaseData.developerPayload;
        r.packageName = purchaseData.packageName;
        r.purchaseState = purchaseData.purchaseState.ordinal();
        r.purchaseToken = purchaseData.purchaseToken;
        // The consume token is always the purchase token.
        r.consumeToken = r.purchaseToken;
        r.autoRenewing = purchaseData.autoRenewing;

        return r;
    }
}
