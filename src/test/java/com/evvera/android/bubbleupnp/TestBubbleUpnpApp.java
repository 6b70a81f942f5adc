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
 * native libraries and libffmpeg.so are.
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
        getApplicationInfo().nativeLibraryDir = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0]).getAbsolutePath();
    }
}
