/*
 * Stand-in for Fabric, which no registry serves here: with() only logs which kits the app starts.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.d(TAG, "Started kit " + kit.getClass().getSimpleName());
        }
    }
}
