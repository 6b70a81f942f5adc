/*
 * Chooses and remembers the external app that plays videos for the local renderer, storing its
 * label, package and activity class under three keys in default shared preferences.
 * getRemoteVideoAppComponent reads these back as a component and clears all three when the package
 * is no longer installed, and ensureRemoteVideoApp fills them, if empty, by trying two preset
 * packages in turn against the list of apps that handle http video. addSubtitleFromUrl downloads a
 * subtitle to a cache file and passes its path to the player intent.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import app.audio.HttpUtils;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import app.audio.DownloadUtils;
import cz.msebera.android.httpclient.client.methods.HttpGet;

public class RemoteVideoPlayerUtils {
	private static final Logger LOG = Logger.getLogger(RemoteVideoPlayerUtils.class.getName());


	public static void addSubtitleFromUrl(Intent intent, String itemUri) {
		try {
			// Used only to reserve a unique name in the external cache directory; the file is
			// deleted next so the download writes a fresh file at that path.
			File tmp = File.createTempFile("vlc", ".srt", BubbleUpnpApp.getInstance2().getExternalCacheDir());

			if (tmp.delete()) {
				HttpGet url = new HttpGet(new URI(itemUri));

				// Five seconds in milliseconds; a failed or slow download just leaves the intent
				// without the extra.
				HttpUtils.setTimeout(url, 5000);
				if (DownloadUtils.downloadToFile(BubbleUpnpApp.getInstance2().getImageCache(), url, tmp, false)) {
					intent.putExtra("subtitles_location", tmp.getPath());
				} else {
					// A failed download removes any partial file, and the intent gets no subtitle
					// extra.
					tmp.delete();
				}

			} else {
				LOG.warning("VLC sub error: failed to delete temp file");
			}

		} catch (IOException | URISyntaxException e) {
			LOG.warning("VLC sub error: " + e);
		}
	}

	public static ComponentName getRemoteVideoAppComponent(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Both the package and class keys must be set; either one missing yields null.
		String packageName = sharedPref.getString("localRendererRemoteVideoAppContext", null);
		if (packageName == null) {
			LOG.info("getLocalRendererRemoteControlVideoApp: no package name");
			return null;
		}
		String className = sharedPref.getString("localRendererRemoteVideoAppClassName", null);
		if (className == null) {
			LOG.info("getLocalRendererRemoteControlVideoApp: no classname");
			return null;
		}
		try {
			// Only the package is checked, not the stored activity class.
			context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			LOG.warning(String.format("app '%s' no longer exist", packageName));
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove("localRendererRemoteVideoAppName");
			editor.remove("localRendererRemoteVideoAppContext");
			editor.remove("localRendererRemoteVideoAppClassName");
			// commit writes synchronously, so a caller that gets null here can save a new choice
			// straight away.
			editor.commit();

			return null;
		}
		return new ComponentName(packageName, className);
	}

	public static List<ResolveInfo> queryVideoPlayerActivities(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("http://1.2.3.4"), "video/*");

		List<ResolveInfo> activities = null;

		try {
			activities = pm.queryIntentActivities(intent, 0);
		} catch (NullPointerException npe) {
			LOG.warning("ingoniring NPE in queryIntentActivities");
			npe.printStackTrace();
		}

		// Callers always get a list, empty when the query fails or returns null.
		if (activities == null) {
			activities = new ArrayList<>();
		}
		return activities;
	}

	public static boolean isVlcComponent(ComponentName component) {
		// Null-safe, and matches either of the two package names.
		return component != null && (component.getPackageName().equals("org.videolan.vlc") || component.getPackageName().equals("org.videolan.vlc.debug"));
	}

	public static boolean isVlcInstalled() {
		return AppUtils.isPackageInstalled(BaseApplication.getInstance(), "org.videolan.vlc") || AppUtils.isPackageInstalled(BaseApplication.getInstance(), "org.videolan.vlc.debug");
	}

	public static void saveRemoteVideoApp(Context context, String name, String packageName, String className) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("localRendererRemoteVideoAppName", name);
		editor.putString("localRendererRemoteVideoAppContext", packageName);
		editor.putString("localRendererRemoteVideoAppClassName", className);
		editor.commit();
		LOG.info("remote video player: " + name);
	}

	private static boolean trySetRemoteVideoApp(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = queryVideoPlayerActivities(pm);
		for (ResolveInfo info : activities) {
			// The first activity of that package in the query order is saved, with its label as
			// the name.
			if (packageName.equals(info.activityInfo.packageName)) {
				saveRemoteVideoApp(context, info.loadLabel(pm).toString(), packageName, info.activityInfo.name);
				return true;
			}
		}

		return false;
	}

	/**
	 * An existing, still-installed choice is kept; otherwise the first package is tried, then the
	 * second, and nothing is saved if neither handles http video.
	 */
	public static void ensureRemoteVideoApp(Context context) {
		if (getRemoteVideoAppComponent(context) != null) {
			return;
		}

		if (trySetRemoteVideoApp(context, "com.mxtech.videoplayer.pro")) {
			return;
		}

		trySetRemoteVideoApp(context, "com.mxtech.videoplayer.ad");
	}
}
