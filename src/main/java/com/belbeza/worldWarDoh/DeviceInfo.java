/*
 * Reads details about the installed app and the device through PackageManager and the environment:
 * the target SDK and version code of a fixed package, the debuggable flag, a search of PATH for an
 * su binary, a CRC of an entry inside the app's own APK, and a hash of the first signing
 * signature. Each method stands alone and needs only the caller's Activity.
 */
package com.belbeza.worldWarDoh;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceInfo {
    /**
     * @return The current target sdk version and version code
     */
    public String getTargetVersion(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.belbeza.wwd", 0);
            String version = String.valueOf(packageInfo.versionCode);
            String sdkVersion = String.valueOf(packageInfo.applicationInfo.targetSdkVersion);
            return sdkVersion+" "+version;
        } catch (PackageManager.NameNotFoundException e) {
            return e.getMessage();
        }
    }

    /**
     * @return Returns true if the app is debuggable
     */
    public boolean isDebuggable(Activity activity) {
        // FLAG_DEBUGGABLE is a single bit in the flags mask, so any nonzero result of the AND
        // means the bit is set.
        return (0 != ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
    }

    /**
     * @return Returns true if device is rooted
     */
    public boolean checkRoot(Activity activity) {
        for (String pathDir : System.getenv("PATH").split(":")) {
            if (new File(pathDir, "su").exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the running APK as a zip, looks up the named entry and returns its stored CRC-32 as
     * lowercase hex without leading zeros.
     */
    private String getChecksum(Activity activity, String pathToApk) throws IOException {
        ZipFile zf = new ZipFile(activity.getPackageCodePath());
        ZipEntry ze = zf.getEntry(pathToApk);
        zf.close();
        return Long.toHexString(ze.getCrc());
    }

    /**
     * @return Returns the hash code of the first signing signature
     */
    public String getSignature(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.belbeza.wwd", PackageManager.GET_SIGNATURES);
            Signature sig = packageInfo.signatures[0];
            // The hash is written as a signed decimal integer, so it may start with a minus sign.
            return Integer.toString(sig.hashCode());
        } catch (PackageManager.NameNotFoundException e) {
            return e.getMessage();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
