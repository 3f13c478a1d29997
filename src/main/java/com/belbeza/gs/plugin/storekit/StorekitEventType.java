/*
 * Event name constants that Storekit passes to PluginEvent. Each string equals its field name, so
 * listeners match on exactly these texts.
 */
package com.belbeza.gs.plugin.storekit;

public class StorekitEventType {
    public static final String OnConsumeFail = "OnConsumeFail";
    public static final String OnConsumeSuccess = "OnConsumeSuccess";
    public static final String OnInitializeFail = "OnInitializeFail";
    public static final String OnInitializeSuccess = "OnInitializeSuccess";
    public static final String OnOpenStore = "OnOpenStore";
    public static final String OnPurchaseFail = "OnPurchaseFail";
    public static final String OnPurchaseSuccess = "OnPurchaseSuccess";
}
