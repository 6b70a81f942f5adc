/*
 * Shows a settings screen where the user picks which content sources the local media server
 * exposes for remote browsing. The static getters read those toggles from the default shared
 * preferences for use elsewhere. onResume enables each toggle only when its source is usable and
 * starts listening for changes. Each change sets a flag, and when any storage-backed local content
 * is switched on it requests read-storage permission. onPause stops listening and, if something
 * changed, asks the bound UPnP service to readvertise the local media server.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.LibraryPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.List;
import java.util.logging.Logger;

import app.permission.PermissionRequest;

public class MediaServerRemoteBrowsingPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Logger LOG = Logger.getLogger(MediaServerRemoteBrowsingPrefsActivity.class.getName());
	protected AndroidUpnpService upnpService;
	/**
	 * Set by any preference change while the listener is registered. It is cleared only in onPause
	 * after readvertising, so if the service was not bound the flag survives and a later pause
	 * retries.
	 */
	boolean prefsChanged;
	/**
	 * Intent extra key. A caller passes false to stop onPause from readvertising; when the extra
	 * is absent, onCreate reads it as true.
	 */
	protected static String handleChangesExtra = "handle_changes_extra";
	boolean handleChanges;
	
	/**
	 * Each of these getters reads one remote-browsing toggle, and every one defaults to false, so
	 * a source stays hidden remotely until the user turns it on.
	 */
	public static boolean isRemoteImageEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_enable_image", false);
	}

	public static boolean isRemoteMusicEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_enable_music", false);
	}

	public static boolean isRemoteVideoEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_enable_video", false);
	}

	public static boolean isAudioCastRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cast_enable_remote", false);
	}

	public static boolean isBoxRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("box_enable_remote", false);
	}
	
	public static boolean isDropboxRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dropbox_enable_remote", false);
	}

	public static boolean isFilesystemRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filesystem_enable_remote", false);
	}

	public static boolean isGoogleDriveRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_drive_enable_remote", false);
	}

	public static boolean isGooglePhotosRemoteEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_photos_enable_remote", false);
	}

	public static boolean isSavedPlaylistsRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saved_playlists_enable_remote", false);
	}

	
	public static boolean isSkydriveRemoteEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("skydrive_enable_remote", false);
	}

	
	/**
	 * Only the enabled state of each toggle is changed here, never its stored value. Music, video
	 * and image depend on the Android library setting; filesystem on a nonzero content flag; saved
	 * playlists on playlists being shown. Each cloud source needs both its own enable setting and
	 * a configured account.
	 */
	private void updateRemoteBrowsingPrefs() {
		boolean isAndroidLibraryEnabled = AndroidLibraryPrefsActivity.isAndroidLibraryEnabled(this);
		
		AppUtils.setPreferenceEnabledByKey(this, "remote_enable_music", isAndroidLibraryEnabled);
		AppUtils.setPreferenceEnabledByKey(this, "remote_enable_video", isAndroidLibraryEnabled);
		AppUtils.setPreferenceEnabledByKey(this, "remote_enable_image", isAndroidLibraryEnabled);
		AppUtils.setPreferenceEnabledByKey(this, "filesystem_enable_remote", FilesystemPrefsActivity.getContentFlag() != 0);
		AppUtils.setPreferenceEnabledByKey(this, "saved_playlists_enable_remote", LibraryPrefsActivity.isShowSavedPlaylists());
		AppUtils.setPreferenceEnabledByKey(this, "google_drive_enable_remote", GoogleDrivePrefsActivity.isDriveEnabled(this) && GoogleDrivePrefsActivity.getAccountName(this) != null);
		AppUtils.setPreferenceEnabledByKey(this, "google_photos_enable_remote", GooglePhotosPrefsActivity.isGooglePhotosEnabled() && GooglePhotosPrefsActivity.hasStoredCredentials());
		AppUtils.setPreferenceEnabledByKey(this, "dropbox_enable_remote", DropboxPrefsActivity.isEnabled(this) && DropboxPrefsActivity.getAccount(this) != null);
		AppUtils.setPreferenceEnabledByKey(this, "box_enable_remote",  BoxPrefsActivity.isEnabled(this) && BoxPrefsActivity.getLogin2(this) != null);
		AppUtils.setPreferenceEnabledByKey(this, "skydrive_enable_remote", SkyDrivePrefsActivity.isEnabled(this) && SkyDrivePrefsActivity.hasAccount());
	}
	
	/**
	 * upnpService stays null until the bind completes, and onPause skips readvertising while it is
	 * null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaServerRemoteBrowsingPrefsActivity.this.upnpService = ((AndroidUpnpService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MediaServerRemoteBrowsingPrefsActivity.this.upnpService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.configure_media_allowed);
		addPreferencesFromResource(R.xml.media_server_remote_browsing_prefs);
		
		// Flags 0 means no BIND_AUTO_CREATE, so the connection only arrives if the service is
		// already running. The application context is used here and again in onDestroy so that
		// bind and unbind match.
		if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0))
			LOG.severe("error binding to upnp service");
		
		// Missing extra defaults to true, so changes are handled unless a caller opts out.
		handleChanges = getIntent().getBooleanExtra(handleChangesExtra, true);
		
		PreferenceCategory otherCategory = (PreferenceCategory) findPreference("other_content");
		
		// The toggle is only removed from the screen; isAudioCastRemoteEnabled still returns
		// whatever value was stored before.
		if (!AudioCastPrefsActivity.isAudioCastSupported())
			AppUtils.removePreferenceByKey(this, otherCategory, "audio_cast_enable_remote");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistering first means preference writes made while the screen is hidden do not set
		// prefsChanged or start permission requests.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	
		if (!handleChanges)
			return;
		
		if (!prefsChanged)
			return;
		
		if (upnpService == null)
			return;

		prefsChanged = false;
		
		upnpService.readvertiseLocalMediaServer();
	}

	
	@Override
	public void onResume() {
		super.onResume();		
		// Refreshed on every resume because source settings such as accounts may have changed on
		// other screens.
		updateRemoteBrowsingPrefs();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any key counts, including keys this class does not own.
		prefsChanged = true;
	
		// Returns only when image, music, video and filesystem are all off. For example, with only
		// filesystem on, the outer condition is true, the inner one is false, and the permission
		// request goes ahead.
		if (!isRemoteImageEnabled(this) && !isRemoteMusicEnabled(this) && !isRemoteVideoEnabled(MediaServerRemoteBrowsingPrefsActivity.this))
			if (!isFilesystemRemoteEnabled(MediaServerRemoteBrowsingPrefsActivity.this))
				return;
		
		final String storagePerm = Manifest.permission.READ_EXTERNAL_STORAGE;
	
		PermissionRequest request = com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(this, storagePerm,
				getString(R.string.storage_perm_required_rationale_media_store_filesystem, "READ_EXTERNAL_STORAGE"));
		
		request.addGroupListener(new app.permission.listener.GroupListener() {

			// Nothing to do on grant; the chosen toggles stay as they are.
			@Override
			public void onGranted(PermissionRequest request, List<String> grantedPermissions) {
			}

			@Override
			public void onDenied(PermissionRequest request, List<String> deniedPermissions, List<String> permanentlyDeniedPermissions) {
				// without storage access, turn off the local content that needs it
				getPrefs().edit()
					.putBoolean("remote_enable_image", false)
					.putBoolean("remote_enable_music", false)
					.putBoolean("remote_enable_video", false)
					.putBoolean("filesystem_enable_remote", false)
					.commit();
							
				// The application instance is used so the toast can outlive this activity, which
				// finishes just below.
				AppUtils.showLongToast(BubbleUPnPBaseApplication.getInstance2(), getString(R.string.storage_perm_required_rationale_media_store_filesystem, "READ_EXTERNAL_STORAGE"));

				// Relaunching with the same intent and finishing rebuilds the screen from
				// preferences, so the checkboxes show the values just cleared.
				startActivity(getIntent());
				finish();
			}
		});
		
		request.request();
	}
	
	
}
