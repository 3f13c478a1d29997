/*
 * Pairs a purchase's data with its signature, its raw response text and a Storekit receipt model.
 */
package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitReceiptData;

public interface IPurchaseInfo {

    IPurchaseData getPurchaseData();
    String getSignature();
    String getResponseData();
    StorekitReceiptData getStorekitData();

}
