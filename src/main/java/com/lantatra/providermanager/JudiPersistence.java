/*
 * Stores and reads the identifier in a private preferences file under one fixed key; getJudi
 * returns null until saveJudi has run.
 */
package com.lantatra.providermanager;

import android.content.Context;
import android.content.SharedPreferences;

public class JudiPersistence {

    private static final String PREFERENCES_NAME = "BELBEZA_UNIQUE_DEVICE_IDENTIFIER";
    private static final String JUDI_KEY = "judi";
    private final Context context;

    public JudiPersistence(final Context ctx) {
        context = ctx;
    }

    public String getJudi() {
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(JUDI_KEY, null);
    }

    public void saveJudi(String data) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString(JUDI_KEY, data);
        // apply writes to disk in the background but updates the in-memory copy at once, so
        // getJudi in this process sees the new value immediately.
        prefEditor.apply();
    }
}
