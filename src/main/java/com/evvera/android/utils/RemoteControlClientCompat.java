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

    /** The transport buttons the lock screen shows (RemoteControlClient.FLAG_KEY_MEDIA_*), 0 for none. */
    public void setTransportControlFlags(int flags) {
        invoke("setTransportControlFlags", flags);
    }

    /** RemoteControlClient.PLAYSTATE_*. */
    public void setPlaybackState(int state) {
        invoke("setPlaybackState", state);
    }

    private void invoke(String method, int value) {
        try {
            actualRemoteControlClient.getClass().getMethod(method, int.class).invoke(actualRemoteControlClient, value);
        } catch (Exception e) {
            // no remote control client on this platform
        }
    }
}
