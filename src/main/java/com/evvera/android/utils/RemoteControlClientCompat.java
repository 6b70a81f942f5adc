package com.evvera.android.utils;

import android.app.PendingIntent;

/**
 * Holds the platform RemoteControlClient, reached by reflection so the class loads where that API
 * is absent (RemoteControlHelper registers it).
 */
public class RemoteControlClientCompat {

    private Object actualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        try {
            actualRemoteControlClient = getActualRemoteControlClientClass(RemoteControlClientCompat.class.getClassLoader())
                    .getConstructor(PendingIntent.class).newInstance(mediaButtonIntent);
        } catch (Exception e) {
            // no remote control client on this platform
        }
    }

    public static Class<?> getActualRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    public Object getActualRemoteControlClientObject() {
        return actualRemoteControlClient;
    }
}
