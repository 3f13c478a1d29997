/*
 * Contract for storing and reading string data under a key, given a Context.
 */
package com.lantatra.providermanager;

import android.content.Context;

public interface IPersistenceHandler {
    void saveData(Context context, String uniqueKey, String data);
    String getSavedData(Context context, String uniqueKey);
}
