/*
 * Checks, under Robolectric, three things. A 36-character id from JudiManager.getID comes back
 * unchanged from a second JudiManager. An id served by another installed app's content provider is
 * taken over. SharedPreferencesHandler keeps each saved value under its own key.
 */
package com.belbeza.wwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.lantatra.providermanager.JudiManager;
import com.lantatra.providermanager.SharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JudiManagerTest {
    /** Another company app's provider, as that app would have it on the device. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Accepts creation unconditionally so Robolectric can attach the provider.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and order, and answers every query with one row
         * holding one value in a single "judi" column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"judi"});
            cursor.addRow(new Object[] {"id-of-the-other-app"});
            return cursor;
        }
        /**
         * The remaining operations do nothing and return null or 0, since the test only queries.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * All JudiManager instances in a test share this application context, so whatever one of them
     * keeps through it is visible to the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newIdIsKept() {
        String id = new JudiManager().getID(context);
        assertEquals(36, id.length());
        // A fresh JudiManager gives back the same id, so the id outlives the instance that made
        // it.
        assertEquals(id, new JudiManager().getID(context));
    }

    @Test
    public void idComesFromAnotherCompanyApp() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.lantatra.othergame";
        // Installing the package makes the other app visible to package-manager queries made
        // through this context.
        shadowOf(context.getPackageManager()).installPackage(other);
        ProviderInfo info = new ProviderInfo();
        // The authority is the package name plus ".judi"; the assertion below shows the manager
        // reaches the provider registered under it.
        info.authority = "com.lantatra.othergame.judi";
        // create(info) registers the provider with the content resolver under that authority.
        Robolectric.buildContentProvider(OtherAppProvider.class).create(info);

        // The provider's fixed value comes back instead of a newly made 36-character id.
        assertEquals("id-of-the-other-app", new JudiManager().getID(context));
    }

    @Test
    public void dataIsSavedPerKey() {
        SharedPreferencesHandler handler = new SharedPreferencesHandler();
        handler.saveData(context, "a", "first");
        handler.saveData(context, "b", "second");
        assertEquals("first", handler.getSavedData(context, "a"));
        assertEquals("second", handler.getSavedData(context, "b"));
        // A key that was never saved gives null.
        assertNull(handler.getSavedData(context, "c"));
    }
}
