/*
 * Read-only view of one purchase record: order id, product id, date and token.
 */
package com.belbeza.gs.plugin.storekit.billing;

import java.util.Date;

public interface IPurchaseData {

    String getOrderId();
    String getProductId();
    Date getPurchaseDate();
    String getPurchaseToken();

}
