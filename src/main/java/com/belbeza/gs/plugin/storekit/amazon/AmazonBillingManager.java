/*
 * Adapts the Amazon in-app purchasing service to the plugin's billing interface, with every result
 * arriving later through the listener callbacks. initialize registers this object and asks for
 * user data. A successful user-data reply stores the marketplace and user id, then requests
 * product data in batches, and initialization is reported once every batch has succeeded.
 * loadOwnedPurchases asks for receipts, and its successful reply fills the receipt list and sets
 * the flag that purchase checks. Lookups then scan the in-memory product and receipt lists, while
 * subscribe and isSubscribed throw.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.belbeza.gs.plugin.storekit.Utils;
import com.belbeza.gs.plugin.storekit.billing.BillingBase;
import com.belbeza.gs.plugin.storekit.billing.IBillingManager;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.billing.ISkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AmazonBillingManager extends BillingBase implements IBillingManager, PurchasingListener {
  private static final String LOG_TAG = "gs.AmazonBillingManager";

  /**
   * SKUs to request at initialization; the constructor copies the caller's list, so later changes
   * to that list do not alter the request.
   */
  private List<String> productList;
  /**
   * Appended to by each successful product-data batch; lookups return the first entry whose id
   * matches ignoring case.
   */
  private List<AmazonSkuDetails> products;
  /**
   * Appended to by both purchase-updates and purchase replies; consumePurchase does not remove
   * entries, so a consumed item still counts in isPurchased.
   */
  private List<AmazonPurchaseInfo> receipts;

  /**
   * Set from the user-data reply and passed into each AmazonSkuDetails, which treats it as a
   * country code to derive the currency.
   */
  private String marketplaceId;
  private String userId;

  /**
   * Number of product-data batches still awaiting a successful reply; onBillingInitialized fires
   * when it reaches zero.
   */
  private int productDataPartitionCount;
  private static final int AMAZON_MAX_PRODUCT_DATA_REQUEST_SIZE = 100;

  private boolean receiptValidation;

  /**
   * Set only by a successful purchase-updates reply, not by product data, so purchase is refused
   * until owned purchases have loaded.
   */
  private boolean isInitialized;

  public AmazonBillingManager(Context context, String licenseKey, String store, List<String> productList, IBillingHandler eventHandler) {
    super(context.getApplicationContext(), licenseKey, store, eventHandler);

    this.productList = new ArrayList<String>(productList);
    this.products = new ArrayList<AmazonSkuDetails>();
    this.receipts = new ArrayList<AmazonPurchaseInfo>();
  }

  @Override
  public void initialize() {
    // The listener must be registered before getUserData so that the reply reaches
    // onUserDataResponse.
    PurchasingService.registerListener(getContext(), this);
    PurchasingService.getUserData();
  }

  @Override
  public void setReceiptValidation(boolean validate) {
    this.receiptValidation = validate;
  }

  public String getMarketplace() {
    return this.marketplaceId;
  }

  public String getUserId() {
    return this.userId;
  }

  @Override
  public boolean purchase(Activity activity, String productId) {
    if(!isInitialized) {
      Log.w(LOG_TAG, "Attempted to purchase product without initializing billing manager.");
      return false;
    }
    else {
      try {
        PurchasingService.purchase(productId);
        return true;
      }
      catch(Exception e) {
        reportError(110, "Error in purchase.", productId, e);
        return false;
      }
    }
  }

  @Override
  public boolean isOneTimePurchaseSupported() {
    return isInitialized;
  }

  @Override
  public boolean subscribe(Activity activity, String productId) {
    throw new UnsupportedOperationException("GS Storekit Amazon store currently only supports consumables.");
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Returns true whatever the request or result code.
    return true;
  }

  @Override
  public boolean loadOwnedPurchases() {
    try {
      // The true argument asks for the full receipt history rather than only changes since the
      // last call.
      PurchasingService.getPurchaseUpdates(true);
      return true;
    }
    catch(Exception e) {
      reportError(110, "Error loading previous purchases.", null, e);
      return false;
    }
  }

  @Override
  public boolean isPurchased(String productId) {
    for(AmazonPurchaseInfo item : receipts) {
      if(item.getPurchaseData().getProductId().equalsIgnoreCase(productId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isSubscribed(String productId) {
    throw new UnsupportedOperationException("GS Storekit Amazon store currently only supports consumables.");
  }

  @Override
  public IPurchaseInfo getPurchaseInfo(String productId) {
    for(AmazonPurchaseInfo item : receipts) {
      if(item.getPurchaseData().getProductId().equalsIgnoreCase(productId)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public IPurchaseInfo getSubscriptionPurchaseInfo(String productId) {
    return null;
  }

  @Override
  public boolean consumePurchase(String productId, String receiptId) {
    // Null or empty ids return false without contacting the service.
    if(productId == null || productId.isEmpty() || receiptId == null || receiptId.isEmpty()) {
      return false;
    }

    try {
      Log.i(LOG_TAG, String.format("Consuming product %s", productId));
      // The receipt id, not the product id, tells the service which purchase was fulfilled.
      PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
    }
    catch(Throwable t) {
      reportError(111, "Failed to notify amazon product fulfillment.", productId, t);
      return false;
    }
    return true;
  }

  @Override
  public ISkuDetails getPurchaseListingDetails(String productId) {
    for(AmazonSkuDetails detail : products) {
      if(detail.getProductId().equalsIgnoreCase(productId)) {
        return detail;
      }
    }
    return null;
  }

  @Override
  public ISkuDetails getSubscriptionListingDetails(String productId) {
    return null;
  }

  @Override
  public List<ISkuDetails> getPurchaseListingDetails(List<String> productIds) {
    // Null or empty input gives null rather than an empty list; unknown ids are skipped, so the
    // result can be shorter than the input.
    if(productIds == null || productIds.size() == 0)
      return null;

    List<ISkuDetails> results = new ArrayList<ISkuDetails>();
    for(int i = 0; i < productIds.size(); i++) {
      ISkuDetails details = getPurchaseListingDetails(productIds.get(i));
      if(details != null) {
        results.add(details);
      }
    }
    return results;
  }

  @Override
  public List<ISkuDetails> getSubscriptionListingDetails(List<String> productIds) {
    return getPurchaseListingDetails(productIds);
  }

  @Override
  public void onUserDataResponse(UserDataResponse response) {
    try {
      UserDataResponse.RequestStatus status = response.getRequestStatus();
      // Only SUCCESSFUL, FAILED and NOT_SUPPORTED are handled; any other status produces no
      // callback.
      switch (status) {
        case SUCCESSFUL:
          this.marketplaceId = response.getUserData().getMarketplace();
          this.userId = response.getUserData().getUserId();
          Log.i(LOG_TAG, String.format("Received user %s for marketplace %s", this.userId, this.marketplaceId));
          // Product data is requested only after marketplaceId is set, because AmazonSkuDetails
          // needs it to work out the currency.
          startProductDataDownloads(productList);
          break;
        case FAILED:
        case NOT_SUPPORTED:
          // Failure reaches the handler twice: as an initialize failure and, through reportError,
          // as a billing error, both with code 113.
          eventHandler.onBillingInitializeFail(113, null);
          reportError(113, "Error contacting amazon for User Data.", null, null);
          break;
      }
    }
    catch(Exception e) {
      // An exception here gives only the initialize failure, with no onBillingError call.
      eventHandler.onBillingInitializeFail(113, e);
    }
  }

  // Requests product data in batches; initialization completes once every batch has answered.
  private void startProductDataDownloads(List<String> skus) {
    List<List<String>> partitions = Utils.getPartitions(skus, AMAZON_MAX_PRODUCT_DATA_REQUEST_SIZE);
    // The counter is set before any request is sent, so every reply decrements a count that
    // already covers all batches.
    productDataPartitionCount = partitions.size();

    for(int i = 0; i < productDataPartitionCount; i++) {
      // getProductData takes a Set, so duplicate SKUs within a batch collapse into one request
      // entry.
      PurchasingService.getProductData(new HashSet<String>(partitions.get(i)));
    }
  }

  @Override
  public void onProductDataResponse(ProductDataResponse response) {
    try {
      ProductDataResponse.RequestStatus status = response.getRequestStatus();
      switch (status) {
        case SUCCESSFUL:
          Log.i(LOG_TAG, String.format("Successful retrieval of %d products.", response.getProductData().size()));
          // Each product carries the current marketplace and user id into its details object.
          for(Map.Entry<String, Product> product : response.getProductData().entrySet()) {
            Product p = product.getValue();
            products.add(new AmazonSkuDetails(
                p.getSku(),
                p.getTitle(),
                p.getDescription(),
                this.marketplaceId,
                this.userId,
                p.getPrice(),
                p.getProductType()));
          }

          // Unavailable SKUs are only logged; they do not fail initialization.
          Iterator<String> iter = response.getUnavailableSkus().iterator();
          while(iter.hasNext()) {
            Log.e(LOG_TAG, String.format("SKU not found: %s", iter.next()));
          }

          // With three batches the count goes 3, 2, 1, 0, so onBillingInitialized fires on the
          // third successful reply.
          productDataPartitionCount--;
          if(productDataPartitionCount == 0) {
            eventHandler.onBillingInitialized();
          }
          break;
        case FAILED:
        case NOT_SUPPORTED:
          // Resetting to zero means a later successful batch takes the count below zero, so
          // onBillingInitialized is not called after a failure.
          productDataPartitionCount = 0;
          eventHandler.onBillingInitializeFail(112, null);
          break;
      }
    }
    catch(Exception e) {
      productDataPartitionCount = 0;
      eventHandler.onBillingInitializeFail(112, e);
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    try {
      PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
      switch (status) {
        case SUCCESSFUL:
          Log.i(LOG_TAG, String.format("Successful retrieval of %d receipts.", response.getReceipts().size()));
          for(Receipt receipt : response.getReceipts()) {
            AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receipt);
            // Non-consumables are also written to the base class's cache, with the old entry
            // removed first; consumables go only into the receipts list.
            if (receipt.getProductType() != ProductType.CONSUMABLE) {
              cachedProducts.remove(purchaseInfo.getPurchaseData().getProductId());
              cachedProducts.put(purchaseInfo.getPurchaseData().getProductId(), purchaseInfo.getResponseData(), purchaseInfo.getSignature());
            }
            receipts.add(purchaseInfo);
          }
          isInitialized = true;
          eventHandler.onPurchasesLoaded();
          break;
        case FAILED:
        case NOT_SUPPORTED:
          reportError(100, "Error updating previous purchases.", null, null);
          break;
      }
    }
    catch(Exception e) {
      reportError(100, "Error updating previous purchases.", null, e);
    }
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {
    try {
      PurchaseResponse.RequestStatus status = response.getRequestStatus();
      Receipt receipt = response.getReceipt();
      switch (status) {
        case SUCCESSFUL:
          // A cancelled receipt with a successful status is reported as error 102 and not
          // recorded.
          if(receipt.isCanceled()) {
            reportError(102, "Receipt is cancelled.", receipt.getSku(), null);
          }
          else {
            AmazonPurchaseInfo purchaseInfo = new AmazonPurchaseInfo(receipt);
            // Same caching rule as in onPurchaseUpdatesResponse: only non-consumables replace
            // their cache entry.
            if (receipt.getProductType() != ProductType.CONSUMABLE) {
              cachedProducts.remove(purchaseInfo.getPurchaseData().getProductId());
              cachedProducts.put(purchaseInfo.getPurchaseData().getProductId(), purchaseInfo.getResponseData(), purchaseInfo.getSignature());
            }
            receipts.add(purchaseInfo);
            eventHandler.onProductPurchased(receipt.getSku(), purchaseInfo);
          }
          break;

        case ALREADY_PURCHASED:
          reportError(7, "Error finishing purchase, already purchased.", receipt.getSku(), null);
          break;

        case INVALID_SKU:
          reportError(4, "Error finishing purchase, sku is invalid.", receipt.getSku(), null);
          break;

        case FAILED:
        case NOT_SUPPORTED:
          reportError(2, "Error finishing purchase.", receipt.getSku(), null);
          break;
      }
    }
    catch(Exception e) {
      // The product id is not known here, so the error is reported with a null sku.
      reportError(110, "Error finishing purchase.", null, e);
    }
  }

  /**
   * Logs the message, then forwards the code, sku and throwable to the handler; sku is null when
   * no product is involved.
   */
  private void reportError(final int code, final String message, final String sku, final Throwable throwable) {
    Log.e(LOG_TAG, String.format("%s Code - %s", message, code));
    eventHandler.onBillingError(code, sku, throwable);
  }
}
