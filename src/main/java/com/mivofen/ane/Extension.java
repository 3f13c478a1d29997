package com.mivofen.ane;

import android.util.Log;

/**
 * The extension's log: debug and warning lines written to the Android log. A message given
 * without arguments is logged as it is.
 */
public class Extension {
    private static final String TAG = "Extension";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void warn(Throwable throwable, String format, Object... args) {
        Log.w(TAG, format(format, args), throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
