package com.belbeza.gs.plugin.storekit.models;

/**
 * The parsed purchase inside a receipt, filled by the stores' IPurchaseInfo.getStorekitData.
 */
public class StorekitReceiptData {
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String consumeToken;
    public boolean autoRenewing;
}
