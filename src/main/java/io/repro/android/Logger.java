/*
 * Writes the library's messages at debug level under one shared tag, optionally with a Throwable
 * and its stack trace.
 */
package io.repro.android;

import android.util.Log;

/**
 * The library's log, written through android.util.Log.
 */
public class Logger {
    private static final String TAG = "Repro";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }
}
