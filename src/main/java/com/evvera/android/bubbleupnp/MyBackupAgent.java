/*
 * Backup agent for the default shared preferences file that, after a restore, strips entries tied
 * to the old device or install before they take effect. BackupAgentHelper performs backup and
 * restore itself; onCreate decides whether the preferences helper is registered at all, and
 * onRestoreFinished edits the restored file through one editor committed at the end.
 */
package com.evvera.android.bubbleupnp;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyBackupAgent extends BackupAgentHelper {
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.i("MyBackupAgent", "onBackup");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onCreate() {
        // Without a registered helper the agent has nothing to back up or restore, which is the
        // case unless scoped storage is in use and the app is not in legacy mode.
        if (!AppUtils.isScopedStorageUsed() || BubbleUpnpApp.getInstance2().isLegacyAndroid())
            return;

        // This is the file name behind PreferenceManager.getDefaultSharedPreferences, the same
        // preferences cleaned in onRestoreFinished.
        String prefsName = getPackageName() + "_preferences";
        Log.i("MyBackupAgent", "onCreate: " + prefsName);
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                prefsName);
        // The key "prefs" names this helper's entities in the backup data, so it must match
        // between backup and restore.
        addHelper("prefs", helper);
    }

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.i("MyBackupAgent", "onRestore, appVersionCode: " + appVersionCode);
		super.onRestore(data, appVersionCode, newState);
	}

	@Override
	public void onRestoreFinished() {
		Log.i("MyBackupAgent", "onRestoreFinished");

		super.onRestoreFinished();

		// All changes below accumulate in this one editor; getAll and the cover action reads still
		// see the restored values until the commit.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		Map<String, ?> preferences = prefs.getAll();

		// An empty restore only logs a warning; the fixed key list and the remaining steps still
		// run.
		if (preferences == null || preferences.keySet().isEmpty()) {
			Log.w("MyBackupAgent", "onRestoreFinished: no preference entries");
		} else {
			List<String> keysToRemove = new ArrayList<String>();

			for (String key : (Set<String>) preferences.keySet()) {
				// Prefix matches catch keys whose suffix varies, which the fixed list cannot name
				// one by one.
				if (key.startsWith("storage-volume-uri-") ||
						key.startsWith("device_hidden") ||
						key.startsWith("app_update_shown_")) {
					keysToRemove.add(key);
				} else if (key.startsWith("isFirstRun")) {
					keysToRemove.add(key);
				}
			}

			for (String key : keysToRemove) {
				editor.remove(key);
			}
		}


		// Removing an absent key has no effect, so the whole list is applied on every restore,
		// including the account, password and token entries.
		for (String key : clearOnRestoreKeys) {
			editor.remove(key);
		}

        // The shared editor is passed along so any changes made there land in the same commit.
        AppUtils.cleanupRemoteServerPrefs(prefs, editor);

		// Cover actions 1 and 2 are replaced by the getters' defaults, 3 for tap and 5 for long
		// press; other values are kept. For example a restored tap action of "2" is stored as "3".
		if (NowPlayingPrefsActivity.getTapCoverAction(this) == 1 ||
				NowPlayingPrefsActivity.getTapCoverAction(this) == 2)
			editor.putString("tap_cover_action", String.valueOf(3));

		if (NowPlayingPrefsActivity.getLongPressCoverAction(this) == 1 ||
				NowPlayingPrefsActivity.getLongPressCoverAction(this) == 2)
			editor.putString("long_press_cover_action", String.valueOf(5));
		// commit writes synchronously, so the cleaned preferences are on disk when this method
		// returns.
		editor.commit();
	}

	// preference keys removed after a restore
	public static final List<String> clearOnRestoreKeys = Arrays.asList(
			"install_uuid",
			"local_renderer_uuid",
			"local_media_server_uuid",
			"album_artist_column_supported",

			"activeRendererUDN",
			"activeMediaServerUDN",
			"startup_counter",

			"is_settings_shown",

			"playlistSelectedItemPos",

			"extractor_cloud",

			"drawer_locked",

			"display_nav_tabs",
			"hide_bottom_tabs_on_scroll_down",

			"isNoSideMenuIconTipShown",

			"download_dir",

			"local_media_server_network_name",

			"custom_mount_point1",
			"custom_mount_point2",
			"custom_mount_point1_display_title",
			"custom_mount_point2_display_title",

			"isHUAWEIBatteryDialogShown",
			"isOnePlusBgDetectDialogShown",
			"isRemoteUpnpLimitationDialogShown",

			"shouldMoveExternalStorageFolders",
			"mute_on_phone_call",
			"google_cast_standalone_support",

			"battery_optimization_dialog_shown",
			"isBatterySavingDialogShown",
			"isExternalStorageDialogShown",

			"kill_license_failed",
			"isReadExternalStorageDenied",

			"repeat_playlist",
			"shuffle_playlist",

			"notification_exit_button",

			"local_media_server_enable_remote_browsing",

			"remote_enable_music",
			"remote_enable_video",
			"remote_enable_image",

			"filesystem_enable_remote",
			"saved_playlists_enable_remote",
			"audio_cast_enable_remote",
			"google_music_enable_remote",
			"google_drive_enable_remote",
			"google_photos_enable_remote",
			"dropbox_enable_remote",
			"box_enable_remote",
			"skydrive_enable_remote",

			"ffmpeg_setup_error_run_reported",
			"ffmpeg_setup_error_symlink_reported",

			"scale_cover_to_fit_new",
			"tabs_theme",
			"drawer_theme",

			"music_mode",
			"play_mode",
			"log_to_file",

			"local_renderer_start_on_boot",

			"isFireTVSnackShown",


			// ACRA
			"acra.lastVersionNr",

			"localRendererRemoteVideoAppName",
			"localRendererRemoteVideoAppContext",
			"localRendererRemoteVideoAppClassName",

			"skydrive_has_account",

			"local_renderer_network_name",

			"local_renderer_openhome_room",

			// cloud accounts and tokens
			"box_login",
			"box_auth",

			"dropbox_account",
			"dropbox_oauth2_token",

			"tidal_username",
			"tidal_password",
			"tidal_oauth2",

			"qobuz_username",
			"qobuz_password",

			"google_drive_account_name",
			"google_photos_account_name",

			"opensubtitles_username",
			"opensubtitles_password",

			"traktUsername",
			"traktAccessToken",
			"traktRefreshToken",

			"isLicenseDialogShown"

	);
}
