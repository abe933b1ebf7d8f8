/*
 * Holds the log tag and the BuildConfig debug flag; not instantiable outside.
 */
package com.dorrovia.android.itelmobile;

public final class Itel {
    public static final String TAG = "Itel";
    public static final boolean DEBUG = BuildConfig.DEBUG;

    private Itel() {
        // do nothing
    }
}
