/*
 * Keeps one application Context in a static field, shared by every caller, which stays null until
 * setContext runs and can be reset to null.
 */
package io.repro.android;

import android.content.Context;

/**
 * Holds the Context that the app hands in once; requests read it to check the network.
 */
public class ContextProvider {
    private static Context context = null;

    public static void setContext(Context context) {
        ContextProvider.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
