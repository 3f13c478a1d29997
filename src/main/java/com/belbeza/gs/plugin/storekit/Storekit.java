/*
 * Connects a host plugin context to a store billing backend. It parses a product list, picks a
 * Google or Amazon billing manager, and relays purchase, consume and store-opening requests to it,
 * reporting each outcome as a PluginEvent plus a log entry. The manager is a static field so
 * StorekitActivity can reach it, which means initialize must run before any method that touches
 * it. Billing results come back through the IBillingHandler callbacks: onPurchasesLoaded builds
 * the product catalog, caches it in loadedProducts and only then sets readyToPurchase, which
 * purchase checks. Initialization, purchase and consumeSync catch any Throwable and emit a fail
 * event instead of throwing.
 */
package com.belbeza.gs.plugin.storekit;

import android.content.Intent;
import android.net.Uri;

import com.belbeza.gs.plugin.core.context.IPluginContext;
import com.belbeza.gs.plugin.core.context.PluginEvent;
import com.belbeza.gs.plugin.core.context.PluginLog;
import com.belbeza.gs.plugin.core.context.PluginLog.LogSeverity;
import com.belbeza.gs.plugin.storekit.amazon.AmazonBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;
import com.belbeza.gs.plugin.storekit.google.GoogleBillingManager;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct.StorekitProductType;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;
import com.belbeza.gs.plugin.storekit.models.StorekitReceipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Storekit implements IBillingManager.IBillingHandler {
    
    /**
     * Static so StorekitActivity, which holds no reference to this instance, can reach it through
     * getManager. It stays null until initialize creates a manager, and a later successful
     * initialize replaces it.
     */
    private static IBillingManager manager;
    
    /**
     * Catalog built by onPurchasesLoaded. It stays null until then, so findProductById returns
     * null before the catalog loads.
     */
    private StorekitProduct[] loadedProducts;
    private List<String> products;
    private List<String> subscriptions;
    private IPluginContext context;
    private String provider;
    /**
     * Set only after the catalog loads; purchase refuses with PurchasingUnavailable while it is
     * false.
     */
    private boolean readyToPurchase;
    private final String PRODUCT_LIST_SEPARATOR = ",";
    private final String PRODUCT_TYPE_SEPARATOR = ":";
    /**
     * Bundle size handed to Utils.getPartitions when listing details are requested in batches.
     */
    private final int PRODUCTS_BUNDLE_SIZE = 20;
    private static final String STORE_PREFIX = "market://details?id=";
    
    /**
     * Package-private accessor used by StorekitActivity to drive the Google purchase flow.
     */
    static IBillingManager getManager() {
        return manager;
    }
    
    public Storekit(IPluginContext context) {
        this.context = context;
    }
    
    /**
     * Expects products as comma-separated "id:type" entries. Success is not reported here but
     * later through the billing callbacks; any exception, including the validation errors below,
     * lands in the catch and emits OnInitializeFail.
     */
    public void initialize(String products, String licenseKey, String merchantId, String provider) {
        try {
            this.context.log(new PluginLog(LogSeverity.INFO, String.format(
                    "Initializing GS Storekit with '%s' products and '%s' provider.",
                    products, provider)));

            // An empty string splits into one empty entry rather than zero, so it reaches the
            // loop, where content[1] throws and the catch reports OnInitializeFail.
            List<String> mixedProducts = Arrays.asList(products.split(PRODUCT_LIST_SEPARATOR));
            if (mixedProducts == null || mixedProducts.size() == 0) {
                throw new IllegalArgumentException("Product list is null or empty.");
            }

            if (provider == null || provider.isEmpty()) {
                throw new IllegalArgumentException("Provider was not.. provided.");
            }
                
            if (this.context == null) {
                throw new IllegalArgumentException(
                        "Context is null. Invalid initialization.");
            }

            this.products = new ArrayList<String>();
            subscriptions = new ArrayList<String>();
            String subscriptionTag = String.valueOf(StorekitProductType.Subscription.getValue());
            // For "gold:A,pass:B", "pass" goes to subscriptions only if B equals subscriptionTag
            // as text, otherwise to products. An entry without ":" throws at content[1].
            for (String s : mixedProducts) {
                String[] content = s.split(PRODUCT_TYPE_SEPARATOR);
                if (subscriptionTag.equals(content[1])) subscriptions.add(content[0]);
                else this.products.add(content[0]);
            }
            
            // Upper-casing makes the provider match case-insensitive, and the stored value is what
            // purchase switches on later.
            this.provider = provider.toUpperCase();
            switch(this.provider) {
                case "GOOGLE":
                    // When the billing service is unavailable, no manager is created and the
                    // static field keeps whatever value it held before.
                    if (GoogleBillingManager.isIabServiceAvailable(this.context.getActivity())) {
                        manager = new GoogleBillingManager(this.context.getActivity(), licenseKey,
                                this.provider, merchantId, this);
                        manager.initialize();
                    } else {
                        this.context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
                        this.context.log(new PluginLog(LogSeverity.ERROR, 
                        		"IAB Billing unavailable, Google Market unavailable."));
                    }
                    break;
                case "AMAZON":
                    // The Amazon manager receives only the non-subscription ids.
                    manager = new AmazonBillingManager(this.context.getActivity(), licenseKey,
                            this.provider, this.products, this);
                    manager.initialize();
                    break;
                default:
                    // Reports an unknown provider through the same handler method a manager
                    // failure would use, passing 113 as the code.
                    onBillingInitializeFail(113,
                            new RuntimeException(
                                    "Unrecognized store received: " + this.provider));
                    break;
            }
        } catch (Throwable t) {
            context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
            context.log(new PluginLog(LogSeverity.ERROR, 
            		"Initialization failure.", t));
        }
    }
    
    /**
     * Every failure emits OnPurchaseFail: PurchasingUnavailable before the catalog loads,
     * ProductUnavailable when no listing matches the id, and Unknown for anything thrown. A null
     * manager, before initialize, throws at the first check and becomes Unknown.
     */
    public void purchase(String productId, int quantity) {
        this.context.log(new PluginLog(LogSeverity.INFO, String.format(
                "Purchasing %s.", productId)));
        try {
            if ((!manager.isOneTimePurchaseSupported()) || !this.readyToPurchase) {
                this.context.event(new PluginEvent(StorekitEventType.OnPurchaseFail,
                        new StorekitEvent(StorekitPurchaseFailure.PurchasingUnavailable)));
                this.context.log(new PluginLog(LogSeverity.ERROR, 
                		"Purchase not supported or Billing not initialized when purchasing."));
            } else {
                ISkuDetails skuDetails = this.getProductOrSubscriptionDetails(productId);
                if (skuDetails == null) {
                    this.context.event(new PluginEvent(StorekitEventType.OnPurchaseFail, 
                    		new StorekitEvent(
                    				StorekitPurchaseFailure.ProductUnavailable)));
                    this.context.log(new PluginLog(LogSeverity.ERROR, "Product not found!"));
                } else {
                    // Google purchases run inside StorekitActivity, which forwards its activity
                    // result to the manager; Amazon is called directly with the host activity.
                    switch(this.provider) {
                        case "GOOGLE":
                            Intent intent = new Intent(this.context.getActivity(),
                            		StorekitActivity.class);
                            // CLEAR_TOP brings an existing StorekitActivity in the task to the
                            // front and closes the activities above it, instead of stacking
                            // another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("productId", productId);
                            // Tells StorekitActivity whether to call subscribe or purchase on the
                            // manager.
                            intent.putExtra("isSubscription", skuDetails.getProductType() 
                            		== StorekitProductType.Subscription);
                            this.context.getActivity().startActivity(intent);
                            break;
                        case "AMAZON":
                            boolean purchased = manager.purchase(this.context.getActivity(),
                            		productId);
                            // A false return becomes an exception so the catch emits the Unknown
                            // failure.
                            if (!purchased) {
                                throw new RuntimeException(String.format(
                                		"Fatal error purchasing %s.", productId));
                            }
                            break;
                    }
                }
            }
        } catch (Throwable t) {
            this.context.event(new PluginEvent(StorekitEventType.OnPurchaseFail, 
            		new StorekitEvent(StorekitPurchaseFailure.Unknown)));
            this.context.log(new PluginLog(LogSeverity.ERROR, 
            		"Error during purchase.", 
            		new StorekitProduct(productId), t));
        }
    }
    
    /**
     * Delegates straight to the static manager, so it must follow initialize.
     */
    public void setReceiptValidation(boolean validate) {
    	manager.setReceiptValidation(validate);
    }
    
    /**
     * Blocking consume shared by both consume overloads. On success the event carries the catalog
     * entry, which is null if the catalog has not loaded or lacks the id. A false result and a
     * thrown error both emit OnConsumeFail, with the token logged.
     */
    private void consumeSync(StorekitProduct product, String signature) {
        try {
            boolean consumed = manager.consumePurchase(product.ProductId, signature);
            if (consumed) {
                this.context.event(new PluginEvent(StorekitEventType.OnConsumeSuccess,
                        new StorekitEvent(this.findProductById(product.ProductId))));
            } else {
                this.context.event(new PluginEvent(StorekitEventType.OnConsumeFail));
                this.context.log(new PluginLog(LogSeverity.ERROR, String.format(
                        "Consume failed for token: %s", signature),
                        product));
            } 
        } catch (Throwable t) {
            this.context.event(new PluginEvent(StorekitEventType.OnConsumeFail));
            this.context.log(new PluginLog(LogSeverity.ERROR, String.format(
                    "Consume failed for token: %s", signature),
                    product, t));
        }
    }
    
    /**
     * The listing lookup happens when the task runs, not when this method is called, and its
     * result is wrapped in a StorekitProduct.
     */
    public void consume(final String productId, final String purchaseToken) {
        this.context.log(new PluginLog(LogSeverity.INFO, 
        		String.format("Consuming: %s with token: %s", productId, purchaseToken)));
        new AsyncTask().execute(new Runnable() {
            @Override
            public void run() {
                StorekitProduct p = new StorekitProduct(getProductOrSubscriptionDetails(productId));
                consumeSync(p, purchaseToken);
            }
        });
    }
    
    /**
     * Overload for callers that already hold the product, so no listing lookup is done.
     */
    public void consume(final StorekitProduct product, final String purchaseToken) {
        this.context.log(new PluginLog(LogSeverity.INFO, String.format("Consuming: %s with token: %s", product.ProductId, purchaseToken)));
        new AsyncTask().execute(new Runnable() {
            @Override
            public void run() {
                consumeSync(product, purchaseToken);
            }
        });
    }
    
    /**
     * OnOpenStore is emitted right after the view intent starts, not when the store closes. An
     * exception from startActivity propagates and the event is skipped.
     */
    public void openStore(String appId) {
        this.context.log(new PluginLog(LogSeverity.INFO, 
        		String.format("Opening store for app id: %s", appId)));
        this.context.getActivity().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PREFIX + appId)));
        this.context.event(new PluginEvent(StorekitEventType.OnOpenStore));
    }

    /**
     * Asks the manager to load owned purchases and treats a false return like an exception, so
     * both paths emit OnInitializeFail.
     */
    @Override
    public void onBillingInitialized() {
        try {
            this.context.log(new PluginLog(LogSeverity.INFO, "Billing initialized."));
            if (!manager.loadOwnedPurchases()) {
                throw new RuntimeException("Failed to load owned purchases.");
            }
        } catch (Throwable t) {
            this.context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
            this.context.log(new PluginLog(LogSeverity.ERROR, "Initialization failed.", t));
        }
    }

    @Override
    public void onBillingInitializeFail(int result, Throwable t) {
        this.context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
        this.context.log(new PluginLog(LogSeverity.ERROR, String.format(
                "Initialization failed with code: %s", result), t));
    }
    
    /**
     * Requests listings bundle by bundle and pairs each listed item with its owned purchase, if
     * any, as a receipt. A bundle whose listing comes back null is skipped, so only listed items
     * appear and the result can be shorter than the id list.
     */
    private List<StorekitProduct> initializePartitions(boolean isSubscription) {
        List<StorekitProduct> initializedPartitions = new ArrayList<StorekitProduct>();
        List<List<String>> bundles = Utils.getPartitions(
                isSubscription ? subscriptions : products, PRODUCTS_BUNDLE_SIZE);
        for (List<String> bundle : bundles) {
            List<ISkuDetails> skusDetails = isSubscription ? manager.getSubscriptionListingDetails(bundle) :
                manager.getPurchaseListingDetails(bundle);

            if(skusDetails != null) {
                for (ISkuDetails productDetail : skusDetails) {
                    String productId = productDetail.getProductId();
                    // Subscriptions the user does not hold are listed too, with no receipt.

                    IPurchaseInfo info = isSubscription ? manager.getSubscriptionPurchaseInfo(productId) :
                        manager.getPurchaseInfo(productId);
                    
                    StorekitReceipt receipt = null;
                    // Receipts built here pass false, whereas onProductPurchased passes true.
                    if (info != null) receipt = new StorekitReceipt(info, false);
                    StorekitProduct p = new StorekitProduct(productDetail, receipt);
                    initializedPartitions.add(p);
                }
            }
        }
        
        return initializedPartitions;
    }
    
    private List<StorekitProduct> initializeProducts() {
        return initializePartitions(false);
    }
    
    private List<StorekitProduct> initializeSubscriptions() {
        return initializePartitions(true);
    }

    /**
     * Does nothing; restored history does not change the catalog.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Builds the catalog in a task handed to AsyncTask: one-time products first, then
     * subscriptions, each in listing order. Both lists coming back empty counts as failure. On
     * success, readyToPurchase and loadedProducts are set before OnInitializeSuccess is emitted,
     * so a purchase made in response to that event passes the ready check.
     */
    @Override
    public void onPurchasesLoaded() 
    {
        new AsyncTask().execute(new Runnable() {

            @Override
            public void run() 
            {
                try 
                {
                    context.log(new PluginLog(LogSeverity.INFO, "Loading purchases."));
                    List<StorekitProduct> productsForClient = new ArrayList<StorekitProduct>();       

                    List<StorekitProduct> consumablesForClient = initializeProducts();
                    
                    List<StorekitProduct> subscriptionsForClient = initializeSubscriptions();
  
                    if (consumablesForClient.size() == 0 && subscriptionsForClient.size() == 0) 
                    {
                        throw new Exception("Could not retrieve products from google.");
                    }
                    
                    productsForClient.addAll(consumablesForClient);
                    productsForClient.addAll(subscriptionsForClient);

                    // Ready to purchase.
                    readyToPurchase = true;
                    loadedProducts = productsForClient.toArray(
                            new StorekitProduct[productsForClient.size()]);
                    StorekitEvent event = new StorekitEvent(loadedProducts);
                    context.event(new PluginEvent(StorekitEventType.OnInitializeSuccess, event, null));
                } 
                catch (Throwable t) 
                {
                    context.event(new PluginEvent(StorekitEventType.OnInitializeFail));
                    context.log(new PluginLog(LogSeverity.ERROR, "Initialization failed.", t));
                }
            }
        });
    }

    /**
     * Maps manager codes to failure reasons: 1 to UserCancelled, 7 to ExistingPurchasePending and
     * 102 to SignatureInvalid, while any other code leaves the reason null. The product is null
     * when the id is unknown or the catalog has not loaded.
     */
    @Override
    public void onBillingError(int errorCode, String productId, Throwable t) {
        StorekitPurchaseFailure reason = null;
        StorekitProduct product = this.findProductById(productId);
        switch (errorCode) {
            case 1:
                reason = StorekitPurchaseFailure.UserCancelled;
                break;
            case 7:
                reason = StorekitPurchaseFailure.ExistingPurchasePending;
                break;
            case 102:
                reason = StorekitPurchaseFailure.SignatureInvalid;
                break;
        }
        this.context.event(new PluginEvent(StorekitEventType.OnPurchaseFail, new StorekitEvent(product, reason)));
        this.context.log(new PluginLog(LogSeverity.ERROR, 
        		String.format(Locale.US, "Billing error: %d", errorCode), t));
    }

    /**
     * Updates the cached catalog entry's receipt so later lookups see the purchase, but the event
     * carries a new StorekitProduct built from the current listing. With null purchaseInfo the
     * event has no receipt and the cache is left unchanged.
     */
    @Override
    public void onProductPurchased(String productId, IPurchaseInfo purchaseInfo) {
        try {
            this.context.log(new PluginLog(LogSeverity.INFO, 
            		String.format("Product %s successfully purchased.", productId)));
            ISkuDetails skuDetails = this.getProductOrSubscriptionDetails(productId);
            
            StorekitReceipt receipt = null;
            if (purchaseInfo != null) {
                receipt = new StorekitReceipt(purchaseInfo, true);
                StorekitProduct loadedProduct = this.findProductById(productId);
                if (loadedProduct != null) loadedProduct.Receipt = receipt;
            }
            
            StorekitEvent msg = new StorekitEvent(new StorekitProduct(skuDetails, receipt));
            this.context.event(new PluginEvent(StorekitEventType.OnPurchaseSuccess, msg));
        } catch (Throwable t) {
            this.context.event(new PluginEvent(StorekitEventType.OnPurchaseFail, 
            		new StorekitEvent(StorekitPurchaseFailure.Unknown)));
            this.context.log(new PluginLog(LogSeverity.ERROR, "Purchase processing failed.", 
            		new StorekitProduct(productId), t));
        }
    }

    /**
     * Checks one-time listings first, then subscriptions; returns null when neither knows the id.
     */
    private ISkuDetails getProductOrSubscriptionDetails(String productId) {
        ISkuDetails skuDetails = manager.getPurchaseListingDetails(productId);
        if (skuDetails == null) skuDetails = manager.getSubscriptionListingDetails(productId);
        
        return skuDetails;
    }

    /**
     * Linear scan that returns the first match; returns null for a null or empty id or before the
     * catalog loads.
     */
    private StorekitProduct findProductById(String productId) {
        if (productId == null || productId.length() == 0 || this.loadedProducts == null) return null;
        for (StorekitProduct p : this.loadedProducts) {
            if (p.ProductId.equals(productId)) return p;
        }

        return null;
    }

}
