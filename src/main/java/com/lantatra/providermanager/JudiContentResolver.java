/*
 * Looks for an identifier already held by another installed app. It walks the installed
 * applications, keeps those whose package name starts with a listed prefix, and queries each one's
 * content provider for the identifier column. The first non-null value wins, and null is returned
 * when no candidate answers.
 */
package com.lantatra.providermanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class JudiContentResolver {
    private static final String TAG = "JudiContentResolver";
    private final Context context;

    public JudiContentResolver(Context appContext) {
        context = appContext;
    }

    public String retrieveJudi() {
        // Flag 0 asks for no extra metadata, and the search order follows the order of this list.
        final List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (isCompanyApp(packageInfo.packageName)) {
                final String judi = searchInProvider(packageInfo.packageName);
                if (judi != null) {
                    return judi;
                }
            }
        }
        return null;
    }

    private Uri getProviderUri(final String pkg) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(JudiProviderConstants.SCHEME).authority(getAuthority(pkg)).path(JudiProviderConstants.TABLE);
        return builder.build();
    }

    private String getAuthority(final String pkg) {
        return String.format(JudiProviderConstants.AUTHORITY_FORMAT, pkg);
    }

    private boolean isCompanyApp(final String packageName) {
        // The package name is lowercased before matching, and each prefix ends in a dot, so a name
        // equal to a prefix without its dot does not match.
        String lowercaseName = packageName.toLowerCase();
        for (int i = 0; i < JudiProviderConstants.VALID_PACKAGE_PREFIX.length; i++) {
            if (lowercaseName.startsWith(JudiProviderConstants.VALID_PACKAGE_PREFIX[i])) {
                return true;
            }
        }
        return false;
    }

    private String searchInProvider(final String pkg) {
        Cursor cursor = null;
        try {
            final Uri providerUri = getProviderUri(pkg);
            cursor = context.getContentResolver().query(providerUri, new String[]{JudiProviderConstants.COLUMN}, null, null, null);
            // A null cursor means nothing answered at that authority. For an empty cursor,
            // isAfterLast is already true, so the loop is skipped.
            if (cursor != null && cursor.getColumnIndex(JudiProviderConstants.COLUMN) != -1) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Index 0 is the requested column, since the projection holds only that
                    // column; rows with a null value are passed over.
                    final String res = cursor.getString(0);
                    if (res != null) {
                        return res;
                    }
                    cursor.moveToNext();
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure, such as a provider refusing access, yields null so the caller moves on
            // to the next package.
            Log.e(TAG, e.toString());
            e.printStackTrace();
            return null;
        } finally {
            // This runs on every path, including the early return inside the loop, so the cursor
            // is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
