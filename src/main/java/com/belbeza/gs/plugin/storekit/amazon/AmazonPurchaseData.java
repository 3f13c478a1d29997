/*
 * Holds an Amazon receipt's id, SKU and purchase time in epoch milliseconds behind IPurchaseData,
 * with the receipt id serving as both order id and purchase token. The public fields are what Gson
 * writes and reads in AmazonPurchaseInfo.
 */
package com.belbeza.gs.plugin.storekit.amazon;

import com.belbeza.gs.plugin.storekit.billing.IPurchaseData;

import java.util.Date;

public class AmazonPurchaseData implements IPurchaseData {

  public AmazonPurchaseData(String receiptId, String sku, long purchaseDate) {
    this.receiptId = receiptId;
    this.sku = sku;
    this.purchaseDate = purchaseDate;
  }

  public String getOrderId() {
    return receiptId;
  }

  public String getProductId() {
    return sku;
  }

  public String getPurchaseToken() {
    return receiptId;
  }

  public Date getPurchaseDate() {
    return new Date(purchaseDate);
  }

  public String receiptId;
  public String sku;
  public long purchaseDate;
}
