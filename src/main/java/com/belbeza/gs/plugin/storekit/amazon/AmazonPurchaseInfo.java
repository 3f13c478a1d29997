/*
 * Wraps a purchase as a JSON string plus a signature. One constructor parses stored JSON back into
 * AmazonPurchaseData with Gson. The other builds the data from an Amazon Receipt, serializes it,
 * and uses the receipt id as the signature. The billing manager caches these two strings for
 * non-consumables, so the JSON produced here is what the first constructor later reads.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import com.amazon.device.iap.model.Receipt;
import com.google.gson.Gson;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseData;
import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;
import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

public class AmazonPurchaseInfo implements IPurchaseInfo {

  public String responseData;
  public String signature;
  public AmazonPurchaseData purchaseData;

  public AmazonPurchaseInfo(String responseData, String signature) {
    this.responseData = responseData;
    this.signature = signature;
    this.purchaseData = new Gson().fromJson(responseData, AmazonPurchaseData.class);
  }

  public AmazonPurchaseInfo(Receipt r) {
    // The purchase date is stored as epoch milliseconds so that it serializes as a plain number.
    AmazonPurchaseData data = new AmazonPurchaseData(r.getReceiptId(), r.getSku(), r.getPurchaseDate().getTime());
    this.responseData = new Gson().toJson(data);
    this.signature = r.getReceiptId();
    this.purchaseData = data;
  }

  public String getResponseData() {
    return responseData;
  }

  public String getSignature() {
    return signature;
  }

  public IPurchaseData getPurchaseData() {
    return purchaseData;
  }

  public StorekitReceiptData getStorekitData() {
    StorekitReceiptData data = new StorekitReceiptData();
    data.orderId = purchaseData.receiptId;
    data.productId = purchaseData.sku;
    data.purchaseTime = purchaseData.purchaseDate;
    data.purchaseToken = purchaseData.receiptId;
    // The consume token is the receipt id, which is what consumePurchase passes to
    // notifyFulfillment.
    data.consumeToken = data.purchaseToken;
    return data;
  }
}
