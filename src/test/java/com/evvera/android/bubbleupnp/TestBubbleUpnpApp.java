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
 * native libraries and libffmpeg.so are. Each test is a new process: androidx MediaRouter's
 * process-wide router starts anew, as the framework's router it wraps does under Robolectric.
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
            java.lang.reflect.Field global = androidx.mediarouter.media.MediaRouter.class.getDeclaredField("sGlobal");
            global.setAccessible(true);
            global.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
    }
}
