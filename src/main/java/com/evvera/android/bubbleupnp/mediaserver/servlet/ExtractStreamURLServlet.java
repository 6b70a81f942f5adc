package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The stream-URL extractor as the app runs it: the extractor program installed under the app's
 * files folder ("extractor/bin"), or the cloud extractor when the user chose it.
 */
public class ExtractStreamURLServlet extends com.evvera.upnp.servlets.ExtractStreamURLServlet {
    private static final String PREF_USE_CLOUD_EXTRACTOR = "extractor_cloud";
    /**
     * The hidden names of the earlier extractor's preference and program file (the app's own
     * encoded strings); they are not in the sources, so there is nothing to read back.
     */
    public static final byte[] old_pref = null;
    public static final byte[] old_extractor = null;

    public static File getExtractorRootDir() {
        return new File(BubbleUpnpApp.getInstance2().getFilesDir(), "extractor");
    }

    public static File getExtractorFile() {
        return new File(new File(getExtractorRootDir(), "bin"), "yt-dlp");
    }

    public static boolean isExtractorInstalled() {
        return getExtractorFile().isFile();
    }

    // the extractor is a Python program; the device's Python build needs Lollipop
    public static boolean isLocalExtractorSupported() {
        return AppUtils.isLollipopOrLater();
    }

    public static boolean isNewLollipopPythonSupported() {
        return isLocalExtractorSupported();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
    }

    public static boolean getUseCloudExtractor() {
        return prefs().getBoolean(PREF_USE_CLOUD_EXTRACTOR, false);
    }

    public static void setUseCloudExtractor(boolean useCloudExtractor) {
        prefs().edit().putBoolean(PREF_USE_CLOUD_EXTRACTOR, useCloudExtractor).apply();
    }

    @Override
    protected ProcessBuilder createExtractorProcessBuilder(List<String> processArgs) {
        List<String> command = new ArrayList<>();
        command.add(getExtractorFile().getPath());
        command.addAll(processArgs);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("HOME", getExtractorRootDir().getPath());
        return pb;
    }
}
