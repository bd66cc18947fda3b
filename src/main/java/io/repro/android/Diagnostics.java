/*
 * Writes the library's setup warnings at warning level under their own log tag, apart from the
 * ordinary log.
 */
package io.repro.android;

import android.util.Log;

/**
 * Diagnostic messages about the library's own setup, written through android.util.Log.
 */
public class Diagnostics {
    private static final String TAG = "ReproDiagnostics";

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
