package com.belbeza.gs.plugin.storekit.billing;

import android.content.Context;

import com.belbeza.gs.plugin.storekit.amazon.AmazonPurchaseInfo;
import com.belbeza.gs.plugin.storekit.google.GooglePurchaseInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What both billing managers share: the context, the license key, the handler they report to, and
 * a cache of owned purchases by product id.
 */
public abstract class BillingBase {

    private final Context context;
    protected final String licenseKey;
    protected final String store;
    protected final IBillingManager.IBillingHandler eventHandler;
    protected final PurchaseCache cachedProducts = new PurchaseCache();

    public BillingBase(Context context, String licenseKey, String store, IBillingManager.IBillingHandler eventHandler) {
        this.context = context;
        this.licenseKey = licenseKey;
        this.store = store;
        this.eventHandler = eventHandler;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Purchases by product id, kept as the store's response and signature and given back as the
     * store's own IPurchaseInfo.
     */
    public class PurchaseCache {
        private final Map<String, String[]> purchases = new HashMap<String, String[]>();

        public synchronized void put(String productId, String responseData, String signature) {
            purchases.put(productId, new String[] { responseData, signature });
        }

        public synchronized void remove(String productId) {
            purchases.remove(productId);
        }

        public synchronized void clear() {
            purchases.clear();
        }

        public synchronized boolean includes(String productId) {
            return purchases.containsKey(productId);
        }

        public synchronized IPurchaseInfo get(String productId) {
            String[] purchase = purchases.get(productId);
            if (purchase == null) {
                return null;
            }
            return "AMAZON".equals(store)
                    ? new AmazonPurchaseInfo(purchase[0], purchase[1])
                    : new GooglePurchaseInfo(purchase[0], purchase[1]);
        }
    }
}
