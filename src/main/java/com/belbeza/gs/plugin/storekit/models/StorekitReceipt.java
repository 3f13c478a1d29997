/*
 * Packages one purchase: the raw response JSON goes in receipt, and a nested payload holds the
 * signature plus a StorekitReceiptData built from the parsed purchase. The constructor fills
 * everything and calls getStorekitData exactly once.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.belbeza.gs.plugin.storekit.billing.IPurchaseInfo;

public class StorekitReceipt {
    /**
     * These are non-static inner classes, so they are created here through the enclosing receipt.
     */
    public class StorekitRawReceiptJson {
        public String signature;
        public StorekitReceiptData ReceiptData;
    }

    public class StorekitRawReceipt {
        public StorekitRawReceiptJson PayloadObject;
    }

    public StorekitReceipt(IPurchaseInfo purchaseInfo, boolean shouldTrack) {
        this.receipt = purchaseInfo.getResponseData();
        this.shouldTrack = shouldTrack;
        this.ReceiptObject = new StorekitRawReceipt();
        this.ReceiptObject.PayloadObject = new StorekitRawReceiptJson();
        this.ReceiptObject.PayloadObject.signature = purchaseInfo.getSignature();
        this.ReceiptObject.PayloadObject.ReceiptData = purchaseInfo.getStorekitData();
    }

    public StorekitRawReceipt ReceiptObject;
    public String receipt;
    public boolean shouldTrack;
}
