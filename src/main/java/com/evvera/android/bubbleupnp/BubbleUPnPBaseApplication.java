package com.evvera.android.bubbleupnp;

import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evvera.android.utils.BaseApplication;

import java.io.File;
import java.util.Locale;

/**
 * The app singleton's base: the folders the app keeps its files in and the build's traits.
 */
public abstract class BubbleUPnPBaseApplication extends BaseApplication {

    public static BubbleUpnpApp getInstance2() {
        return (BubbleUpnpApp) sInstance;
    }

    /** Subtitles fetched or extracted for casting. */
    public static String getCcsubsDir() {
        return getExternalSubdir("ccsubs");
    }

    /**
     * The remote server's media cache: the folder picked in its settings (a folder path; a
     * document tree can't hold it), else their default folder.
     */
    public static String getMediaCacheDir() {
        String chosen = RemoteUPnPPrefs.getCacheFolder(getInstance());
        return chosen != null && chosen.startsWith("/") ? chosen : RemoteUPnPPrefs.getDefaultCacheFolder();
    }

    public static String getImageCacheDir() {
        return getExternalSubdir("image_cache");
    }

    public static String getColorArtCacheDir() {
        return getExternalSubdir("color_art_cache");
    }

    public static String getPlaylistsDir() {
        return getExternalSubdir("playlists");
    }

    public static String getPlaylistDir() {
        return getPlaylistsDir();
    }

    public static String getBookletDir() {
        return getExternalSubdir("booklets");
    }

    /** The download folder the user chose in the settings, or null for the system media folders. */
    public static String getDownloadsDir() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance).getString("download_dir", null);
    }

    /** The chosen download folder, else the public Download folder. */
    public static String getDownloadFolder() {
        String dir = getDownloadsDir();
        if (dir != null)
            return dir;
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return download == null ? null : download.getPath();
    }

    public static String getSdCardPath() {
        File sdcard = Environment.getExternalStorageDirectory();
        return sdcard == null ? null : sdcard.getAbsolutePath();
    }

    /** True when the Xposed framework is installed (what its one caller, the audio-cast status, asks). */
    public boolean isLoggingEnabled() {
        return com.evvera.android.utils.AppUtils.isXposedDetected();
    }

    /** True for the build made for old Android versions; this is the current build. */
    public boolean isLegacyAndroid() {
        return false;
    }

    /** From Android 10 on, the app sees shared storage only through the system's pickers. */
    public boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public String getAppName() {
        return getString(com.real1.bebin2tv.R.string.app_name);
    }

    public Locale getCurrentLocale() {
        return getResources().getConfiguration().getLocales().get(0);
    }
}
