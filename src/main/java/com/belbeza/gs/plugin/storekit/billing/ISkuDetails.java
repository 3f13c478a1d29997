/*
 * Read-only store listing with id, title and description, price as display string, value and
 * currency parts, plus Storekit product type and user id.
 */
package com.belbeza.gs.plugin.storekit.billing;

import com.belbeza.gs.plugin.storekit.models.StorekitProduct;

public interface ISkuDetails {

    String getProductId();
    String getTitle();
    String getDescription();
    String getPrice();
    String getPriceValue();
    String getCurrency();
    String getCurrencySymbol();
    StorekitProduct.StorekitProductType getProductType();
    String getUserId();

}
