package com.evvera.android.bubbleupnp;

import android.preference.PreferenceManager;

/**
 * Switches the app reads outside its settings screens. "mark_cast_device_names" tells the Cast
 * devices found by the app's own discovery apart from those Google Play services lists, by a
 * "(*)" after their name.
 */
public class AppFlags {

    public static boolean isMarkCastDeviceNames() {
        return PreferenceManager.getDefaultSharedPreferences(BubbleUPnPBaseApplication.getInstance2())
                .getBoolean("mark_cast_device_names", false);
    }
}
