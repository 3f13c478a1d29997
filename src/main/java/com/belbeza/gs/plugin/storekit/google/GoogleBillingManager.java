/*
 * Talks to the Play Store's in-app billing service (API version 3), bound through its BIND action
 * in the store's package. Owned purchases are kept in two caches, in-app products and
 * subscriptions; the buy screen is the store's own, started for a result from StorekitActivity.
 */
package com.belbeza.gs.plugin.storekit.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Store calls go through billingService, which stays null until the bind started by initialize
 * completes in serviceConnection. A purchase runs in two halves: purchase records the product and
 * type and starts the store's screen, and handleActivityResult reads both fields back, so a second
 * purchase started before the first result overwrites them. Owned state lives only in the two
 * caches, which loadOwnedPurchases and successful purchases fill and consumePurchase trims.
 */
public class GoogleBillingManager extends BillingBase implements IBillingManager {
    private static final String LOG_TAG = "gs.GoogleBillingManager";

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    /**
     * handleActivityResult claims only results carrying this request code, so it must stay equal
     * to the one passed to startIntentSenderForResult.
     */
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    private static final String PRODUCT_TYPE_MANAGED = "inapp";
    private static final String PRODUCT_TYPE_SUBSCRIPTION = "subs";

    /**
     * The store reports 0 for success and 1 for a user cancel; 102 and 110 are this class's own
     * codes for a failed signature check and for exceptions, passed to the handler the same way.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int SIGNATURE_INVALID = 102;
    private static final int UNKNOWN_ERROR = 110;

    /**
     * Subscriptions are cached apart from the inherited cachedProducts, so isPurchased and
     * isSubscribed each answer for their own type only.
     */
    private final PurchaseCache cachedSubscriptions = new PurchaseCache();
    /**
     * Set in onServiceConnected and nulled on disconnect; methods that test it return false or
     * null, while purchase and consumePurchase reach their catch through a NullPointerException
     * instead.
     */
    private IInAppBillingService billingService;
    private boolean receiptValidation;
    private boolean oneTimePurchaseSupported;
    /**
     * The product and type of the buy flow in progress, read back by handleActivityResult; a later
     * purchase call overwrites them even while the earlier result is still to come.
     */
    private String purchasingProductId;
    private String purchasingType;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Only the in-app product type is checked here; subscription support is not
                // queried before initialization is reported.
                int response = billingService.isBillingSupported(API_VERSION, getContext().getPackageName(), PRODUCT_TYPE_MANAGED);
                if (response == RESULT_OK) {
                    oneTimePurchaseSupported = true;
                    eventHandler.onBillingInitialized();
                } else {
                    eventHandler.onBillingInitializeFail(response, new RuntimeException("In-app billing is not supported."));
                }
            } catch (Exception e) {
                eventHandler.onBillingInitializeFail(UNKNOWN_ERROR, e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    /**
     * merchantId is taken as Storekit passes it; the Play Store's API has no use for it.
     */
    public GoogleBillingManager(Context context, String licenseKey, String store, String merchantId, IBillingHandler eventHandler) {
        // The application context is kept so the service binding does not hold on to an activity.
        super(context.getApplicationContext(), licenseKey, store, eventHandler);
    }

    private static Intent bindIntent() {
        // setPackage makes the intent explicit, which recent Android versions require for
        // bindService; the same intent tells isIabServiceAvailable whether any service can answer.
        return new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
    }

    public static boolean isIabServiceAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(bindIntent(), 0).isEmpty();
    }

    @Override
    public void initialize() {
        // A false return means no service could be bound and is reported at once; on true the
        // outcome arrives later through serviceConnection.
        if (!getContext().bindService(bindIntent(), serviceConnection, Context.BIND_AUTO_CREATE)) {
            eventHandler.onBillingInitializeFail(UNKNOWN_ERROR, new RuntimeException("Could not bind the billing service."));
        }
    }

    @Override
    public boolean loadOwnedPurchases() {
        // The || chain stops at the first failure: if in-app loading fails, subscriptions are not
        // reloaded, and onPurchasesLoaded fires only when both loads succeed.
        if (billingService == null
                || !loadPurchases(PRODUCT_TYPE_MANAGED, cachedProducts)
                || !loadPurchases(PRODUCT_TYPE_SUBSCRIPTION, cachedSubscriptions)) {
            return false;
        }
        eventHandler.onPurchasesLoaded();
        return true;
    }

    private boolean loadPurchases(String type, PurchaseCache cache) {
        try {
            // Cleared first so purchases no longer owned drop out; a failure partway leaves only
            // the pages read before it.
            cache.clear();
            String continuationToken = null;
            // Pages follow the continuation token: the first call passes null, each response may
            // hand back a token for the next page, and the loop stops when none comes back.
            do {
                Bundle bundle = billingService.getPurchases(API_VERSION, getContext().getPackageName(), type, continuationToken);
                if (bundle.getInt("RESPONSE_CODE") != RESULT_OK) {
                    return false;
                }
                List<String> purchases = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel by index; entries are keyed by the productId parsed
                // from the purchase data, so a repeated product keeps its last entry.
                for (int i = 0; i < purchases.size(); i++) {
                    GooglePurchaseInfo info = new GooglePurchaseInfo(purchases.get(i), signatures.get(i));
                    cache.put(info.purchaseData.productId, info.responseData, info.signature);
                }
                continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to load owned purchases of type " + type, e);
            return false;
        }
    }

    @Override
    public void setReceiptValidation(boolean validate) {
        // Read only in handleActivityResult; purchases brought in by loadOwnedPurchases are cached
        // without a signature check.
        this.receiptValidation = validate;
    }

    @Override
    public boolean isOneTimePurchaseSupported() {
        return oneTimePurchaseSupported;
    }

    @Override
    public ISkuDetails getPurchaseListingDetails(String productId) {
        // The single id is wrapped in a one-element query, and first turns a null or empty answer
        // into null.
        return first(getSkuDetails(Collections.singletonList(productId), PRODUCT_TYPE_MANAGED));
    }

    @Override
    public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds) {
        return getSkuDetails(productIds, PRODUCT_TYPE_MANAGED);
    }

    @Override
    public ISkuDetails getSubscriptionListingDetails(String productId) {
        return first(getSkuDetails(Collections.singletonList(productId), PRODUCT_TYPE_SUBSCRIPTION));
    }

    @Override
    public List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds) {
        return getSkuDetails(productIds, PRODUCT_TYPE_SUBSCRIPTION);
    }

    private static ISkuDetails first(List<ISkuDetails> details) {
        return details == null || details.isEmpty() ? null : details.get(0);
    }

    private List<ISkuDetails> getSkuDetails(List<String> productIds, String type) {
        // Null stands for no service, no ids, a non-zero store response and any exception alike;
        // ids the store does not know are simply absent, so the list can be shorter than the
        // query.
        if (billingService == null || productIds == null || productIds.isEmpty()) {
            return null;
        }
        try {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds));
            Bundle response = billingService.getSkuDetails(API_VERSION, getContext().getPackageName(), type, query);
            if (response.getInt("RESPONSE_CODE") != RESULT_OK) {
                Log.e(LOG_TAG, "Listing failed with code " + response.getInt("RESPONSE_CODE"));
                return null;
            }
            List<ISkuDetails> details = new ArrayList<ISkuDetails>();
            for (String json : response.getStringArrayList("DETAILS_LIST")) {
                details.add(new GoogleSkuDetails(new JSONObject(json)));
            }
            return details;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to list products", e);
            return null;
        }
    }

    @Override
    public boolean purchase(Activity activity, String productId) {
        return purchase(activity, productId, PRODUCT_TYPE_MANAGED);
    }

    @Override
    public boolean subscribe(Activity activity, String productId) {
        return purchase(activity, productId, PRODUCT_TYPE_SUBSCRIPTION);
    }

    private boolean purchase(Activity activity, String productId, String type) {
        purchasingProductId = productId;
        purchasingType = type;
        try {
            Bundle bundle = billingService.getBuyIntent(API_VERSION, getContext().getPackageName(), productId, type, null);
            int response = bundle.getInt("RESPONSE_CODE");
            PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
            if (response == RESULT_OK && buyIntent != null) {
                // The result comes back to the activity's onActivityResult under
                // PURCHASE_FLOW_REQUEST_CODE and has to be forwarded to handleActivityResult; the
                // empty fill-in intent and zero flags leave the store's intent as it is.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_FLOW_REQUEST_CODE, new Intent(), 0, 0, 0);
                return true;
            }
            eventHandler.onBillingError(response, productId, null);
        } catch (Exception e) {
            eventHandler.onBillingError(UNKNOWN_ERROR, productId, e);
        }
        // No buy screen comes back to the intermediary activity, so it closes here.
        activity.finish();
        return false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE) {
            return false;
        }
        String productId = purchasingProductId;
        // A missing intent or missing code counts as a user cancel: with data null the handler
        // gets code 1.
        int response = data == null ? RESULT_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        // Both must succeed: a RESULT_OK activity result with a non-zero store code, or a
        // cancelled activity with code 0, is passed on as an error carrying the store code.
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            eventHandler.onBillingError(response, productId, null);
            return true;
        }
        try {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // With validation on, a purchase failing the check is neither cached nor reported as
            // bought.
            if (receiptValidation && !isSignatureValid(purchaseData, signature)) {
                eventHandler.onBillingError(SIGNATURE_INVALID, productId, new SecurityException("Purchase signature does not verify."));
                return true;
            }
            GooglePurchaseInfo info = new GooglePurchaseInfo(purchaseData, signature);
            // The cache follows the type recorded at purchase time, while the key comes from the
            // returned purchase data rather than purchasingProductId.
            PurchaseCache cache = PRODUCT_TYPE_SUBSCRIPTION.equals(purchasingType) ? cachedSubscriptions : cachedProducts;
            cache.put(info.purchaseData.productId, purchaseData, signature);
            eventHandler.onProductPurchased(info.purchaseData.productId, info);
        } catch (Exception e) {
            // Any exception from building, caching or announcing the purchase is reported with
            // code 110.
            eventHandler.onBillingError(UNKNOWN_ERROR, productId, e);
        }
        return true;
    }

    /**
     * Whether the signature is the store's SHA1withRSA signature of the purchase, checked against
     * the app's public license key (base64 X.509).
     */
    private boolean isSignatureValid(String purchaseData, String signature) {
        try {
            // The license key is base64 of an X.509-encoded RSA public key; a key or signature
            // that fails to decode lands in the catch and counts as invalid, so with validation on
            // such a key rejects every purchase.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Signature verification failed", e);
            return false;
        }
    }

    @Override
    public boolean consumePurchase(String productId, String paymentToken) {
        try {
            // The store consumes by token; productId only picks the cache entry to drop and
            // appears in the log.
            int response = billingService.consumePurchase(API_VERSION, getContext().getPackageName(), paymentToken);
            if (response == RESULT_OK) {
                // Only the in-app cache is touched, so isPurchased turns false at once without a
                // reload.
                cachedProducts.remove(productId);
                return true;
            }
            Log.e(LOG_TAG, String.format("Consume of %s failed with code %d", productId, response));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Consume failed", e);
        }
        return false;
    }

    @Override
    public boolean isPurchased(String productId) {
        // Answers from the cache alone, as of the last load or purchase; no store call is made.
        return cachedProducts.includes(productId);
    }

    @Override
    public boolean isSubscribed(String productId) {
        return cachedSubscriptions.includes(productId);
    }

    @Override
    public IPurchaseInfo getPurchaseInfo(String productId) {
        return cachedProducts.get(productId);
    }

    @Override
    public IPurchaseInfo getSubscriptionPurchaseInfo(String productId) {
        return cachedSubscriptions.get(productId);
    }
}
