/*
 * Payload attached to storekit PluginEvents: a product array, a failure reason, or both,
 * serialized through JSONSerializable. Each constructor sets only the fields it takes, and the
 * rest stay null; for example, a failure-only event has no product array.
 */
package com.belbeza.gs.plugin.storekit;

import com.belbeza.gs.plugin.core.json.JSONSerializable;
import com.belbeza.gs.plugin.storekit.models.StorekitProduct;
import com.belbeza.gs.plugin.storekit.models.StorekitPurchaseFailure;

@SuppressWarnings("unused")
public class StorekitEvent extends JSONSerializable {
    
    public StorekitProduct[] StorekitProducts;
    public StorekitPurchaseFailure PurchaseFailureReason;
    
    public StorekitEvent(StorekitProduct[] products) {
        this.StorekitProducts = products;
    }

    public StorekitEvent(StorekitProduct product, StorekitPurchaseFailure failureReason) {
        // Wraps the product even when it is null, giving a one-element array that holds null, as
        // onBillingError can produce.
        this.StorekitProducts = new StorekitProduct[] { product };
        this.PurchaseFailureReason = failureReason;
    }

    public StorekitEvent(StorekitProduct product) {
        this.StorekitProducts = new StorekitProduct[] { product };
    }

    public StorekitEvent(StorekitPurchaseFailure failureReason) {
        this.PurchaseFailureReason = failureReason;
    }
    
}
