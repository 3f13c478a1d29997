/*
 * Contract for obtaining an identifier string from an Android Context.
 */
package com.lantatra.providermanager;

import android.content.Context;

public interface IIdProviderManager {
    String getID(Context context);
}
