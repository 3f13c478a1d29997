/*
 * Returns a device identifier by trying, in turn, an in-memory cache, local preferences, other
 * apps' providers and finally a fresh lowercase random UUID. Any value not already in preferences
 * is saved there, so later calls and later launches reuse it.
 */
package com.lantatra.providermanager;

import android.content.Context;

import java.util.UUID;

public class JudiManager implements IIdProviderManager {
    private String judi;

    @Override
    public String getID(final Context context) {
        if (judi != null) {
            return judi;
        }
        final JudiPersistence judiPersistence = new JudiPersistence(context);
        final String judiFromPersistence = judiPersistence.getJudi();
        if (judiFromPersistence == null) {
            final JudiContentResolver judiContentResolver = new JudiContentResolver(context);
            judi = judiContentResolver.retrieveJudi();
            if (judi == null) {
                judi = UUID.randomUUID().toString().toLowerCase();
            }
            // saving judi
            judiPersistence.saveJudi(judi);
        } else {
            judi = judiFromPersistence;
        }
        return judi;
    }
}
