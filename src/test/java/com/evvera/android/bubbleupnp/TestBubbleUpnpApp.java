package com.evvera.android.bubbleupnp;

import android.content.Context;

import java.io.File;
import java.util.Map;

import org.robolectric.shadows.ShadowBuild;

/**
 * The app as Robolectric runs it (Robolectric takes the "Test"-named application class in its
 * place), with the part of an installed app's set-up that the system does and Robolectric leaves
 * out: the device's ABI is this machine's (Robolectric reports armeabi-v7a on any machine), and
 * the app's native library folder is the build's target/native (java.library.path), where its
 * native libraries and libffmpeg.so are. Each test is a new process: what the app and androidx
 * MediaRouter keep for the whole process (the settings screens' cached preferences, the
 * inactivity watchdog's count of running tasks, the router) starts anew, as the framework's own
 * state does under Robolectric.
 */
public class TestBubbleUpnpApp extends BubbleUpnpApp {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String abi = Map.of("amd64", "x86_64", "aarch64", "arm64-v8a").get(System.getProperty("os.arch"));
        if (abi != null) {
            ShadowBuild.setSupportedAbis(new String[] {abi});
            ShadowBuild.setSupported64BitAbis(new String[] {abi});
        }
        try {
            renew(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
            renew(BasePreferenceActivity.class, "prefs", null);
            renew(com.evvera.android.utils.Watchdog.class, "taskCount", 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
    }

    private static void renew(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
