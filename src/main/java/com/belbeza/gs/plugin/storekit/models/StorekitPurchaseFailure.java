/*
 * Purchase failure reasons. Gson serializes each one as its numeric string, and getValue returns
 * the same number as an int.
 */
package com.belbeza.gs.plugin.storekit.models;

import com.google.gson.annotations.SerializedName;

public enum StorekitPurchaseFailure {
    @SerializedName("0") PurchasingUnavailable(0),
    @SerializedName("1") ExistingPurchasePending(1),
    @SerializedName("2") ProductUnavailable(2),
    @SerializedName("3") SignatureInvalid(3),
    @SerializedName("4") UserCancelled(4),
    @SerializedName("5") PaymentDeclined(5),
    @SerializedName("6") Unknown(6);

    private final int value;

    public int getValue() {
        return value;
    }

    StorekitPurchaseFailure(int value) {
        this.value = value;
    }
}
