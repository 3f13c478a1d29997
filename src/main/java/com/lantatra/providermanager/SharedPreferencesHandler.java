/*
 * Implements key-value persistence in which the key names both the preferences file and the entry
 * inside it, so each key lives in its own file; a missing entry reads as null.
 */
package com.lantatra.providermanager;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHandler implements IPersistenceHandler {

    private final String EMPTY_PREFERENCE = null;

    @Override
    public String getSavedData(Context context, String uniqueKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(uniqueKey, Context.MODE_PRIVATE);
        return sharedPreferences.getString(uniqueKey, EMPTY_PREFERENCE);
    }
    @Override
    public void saveData(Context context, String uniqueKey, String data) {
        SharedPreferences sharedPref = context.getSharedPreferences(uniqueKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(uniqueKey, data);
        // commit writes synchronously, blocking the calling thread until the write finishes.
        prefEditor.commit();
    }
}
