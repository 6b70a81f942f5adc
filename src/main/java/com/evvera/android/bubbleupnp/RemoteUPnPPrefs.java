/*
 * Shows the remote server access settings screen and gives other code static readers for those
 * settings, each reading default shared preferences with its own default when a key is unset. On
 * create it loads the preference XML, binds to AndroidUpnpService and wires click handlers. Both
 * the service connection and onResume fill one preference row per remote server from the service's
 * list. While resumed, the activity listens for preference changes and redraws every summary on
 * each change. A chosen cache folder comes back through onActivityResult under code 888 (a
 * document tree URI) or 777 (a list of files in the "file_path" extra), and setCacheFolder stores
 * it.
 */
package com.evvera.android.bubbleupnp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.CacheClearPreference;
import com.evvera.android.utils.FileUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import app.audio.CommonUtils;

import org.apache.commons.lang3.StringUtils;

public class RemoteUPnPPrefs extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Logger LOGGER =  Logger.getLogger(RemoteUPnPPrefs.class.getName());

	/**
	 * Set when the service connection arrives and cleared on disconnect. It is null until then, so
	 * code that reads it checks for null first.
	 */
	AndroidUpnpService upnpService;

	/**
	 * Null when the preference XML has no "remote_upnp_clear_cache" entry. onCreate starts its
	 * size refresh and onPause cancels it.
	 */
	CacheClearPreference clearCachePreference;

	public static boolean isConnectivityToastEnabled(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("remote_upnp_connectivity_toast", true);
	}

	public static String getDefaultCacheFolder()
	{
		// The path is the public Music directory, then the app_name string, then "cache". For
		// example, a Music directory of /storage/emulated/0/Music gives
		// /storage/emulated/0/Music/<app name>/cache.
		String cacheFolder = String.format("%s/%s/cache", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), BubbleUpnpApp.getInstance2().getString(R.string.app_name));

		File cacheFolderFile = new File(cacheFolder);
		// The folder is created on demand. If mkdirs fails, only a warning is logged and the path
		// is still returned.
		if (!cacheFolderFile.exists()) {
			if (!cacheFolderFile.mkdirs()) {
				LOGGER.warning("failed to create dir: " + cacheFolderFile);
			}
		}
		return cacheFolder;
	}

	public static int getLosslessDownloadBitrate(Context context)
	{
		// List preferences store their values as strings, so the value is parsed here. A stored
		// value that is not an integer makes parseInt throw NumberFormatException, and the same
		// holds for the other parseInt readers below.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_lossless_download_bitrate", "320"));
	}

	public static int getMaxBitrateExternalRenderers(Context context)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_max_bitrate_external_renderers", "0"));
	}
	
	public static int getMaxBitrateMobile(Context context)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_max_bitrate_mobile", "128"));
	}
	
	public static int getMaxBitrateWifiEth(Context context)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_max_bitrate_wifi_eth", "0"));
	}

	public static long getMaxCacheSize(Context context)
	{
		// The size is stored in megabytes, and an unparsable string gives null and falls back to
		// 2048. Because the fallback mixes Long with int, the product is computed as a long: 2048
		// * 1024 * 1024 = 2147483648 bytes, past Integer.MAX_VALUE without overflowing. A stored 0
		// stays 0, which updateSummaries shows as disabled.
		Long sizeInMBytes = CommonUtils.parseLongOrNull(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_max_cache_size", String.valueOf(2048)));
		return (sizeInMBytes != null? sizeInMBytes: 2048) * 1024 * 1024;
	}

	public static boolean isCacheAddToDb(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_upnp_cache_add_to_db", true);
	}

	public static String getCacheFolder(Context context)
	{
		// Returns null when no folder was chosen. Otherwise it holds either a document tree URI
		// string or a plain file path, depending on which result path in onActivityResult stored
		// it.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_cache_folder", null);
	}

	public static int getCacheNetworkType(Context context)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_cache_network_type", String.valueOf(1)));
	}

	public static boolean isResizeImageMobile(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_upnp_resize_image_mobile", true);
	}

	public static int getResizeImageMobileQuality(Context context)
	{
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_resize_image_mobile_quality", "70"));
	}

	public static boolean isSeekableTracksEnabled(Context context)
	{
		return false;
	}

	public static boolean isTranscodeLosslessOnly(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remote_upnp_transcode_lossless_only", false);
	}

	public static String getVideoDownloadTranscodeProfile(Context context)
	{
		String videoDownloadTranscodeProfile = PreferenceManager.getDefaultSharedPreferences(context).getString("remote_upnp_video_donwload_transcode_profile", "");
		return videoDownloadTranscodeProfile != null? videoDownloadTranscodeProfile: "";
	}

	public static String getVideoTranscodeMobileProfile(Context context)
	{
		String videoTranscodeMobileProfile = PreferenceManager.getDefaultSharedPreferences(context).getString("video_transcode_mobile_profile", "");
		// A stored "0" is treated the same as no profile and becomes "".
		return videoTranscodeMobileProfile == null || videoTranscodeMobileProfile.equals("0")? "": videoTranscodeMobileProfile;
	}

	public static String getVideoTranscodeWifiEthProfile(Context context)
	{
		String videoTranscodeWifiEthProfile = PreferenceManager.getDefaultSharedPreferences(context).getString("video_transcode_wifi_eth_profile", "");
		return videoTranscodeWifiEthProfile != null? videoTranscodeWifiEthProfile: "";
	}

	/**
	 * Recomputes summaries and enabled states from the current values. It runs on every resume and
	 * every preference change, so it only sets summaries and enabled flags and can run any number
	 * of times.
	 */
	private void updateSummaries()
	{
		updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_mobile"));
		updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_wifi_eth"));
		updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_external_renderers"));
		updateListPreferenceSummary(findPreference("video_transcode_mobile_profile"));
		updateListPreferenceSummary(findPreference("video_transcode_wifi_eth_profile"));

		Preference losslessDownloadBitratePref = findPreference("remote_upnp_lossless_download_bitrate");
		final ListPreference losslessDownloadBitrateListPref = (ListPreference) losslessDownloadBitratePref;

		// When fallback is not allowed, this download list preference and the next one are
		// disabled and show the full-version text in place of their selected entry.
		if (BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
			losslessDownloadBitrateListPref.setSummary(String.format(getString(R.string.lossless_download_bitrate_summary), losslessDownloadBitrateListPref.getEntry()));
		} else {
			losslessDownloadBitrateListPref.setSummary(String.format(getString(R.string.lossless_download_bitrate_summary), getString(R.string.available_in_full_version)));
			losslessDownloadBitrateListPref.setEnabled(false);
		}

		Preference videoDownloadTranscodeProfilePref = findPreference("remote_upnp_video_donwload_transcode_profile");
		final ListPreference videoDownloadTranscodeProfileListPref = (ListPreference) videoDownloadTranscodeProfilePref;

		if (BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
			videoDownloadTranscodeProfileListPref.setSummary(String.format(getString(R.string.video_download_transcode_profile_summary), videoDownloadTranscodeProfileListPref.getEntry()));
		} else {
			videoDownloadTranscodeProfileListPref.setSummary(String.format(getString(R.string.video_download_transcode_profile_summary), getString(R.string.available_in_full_version)));
			videoDownloadTranscodeProfileListPref.setEnabled(false);
		}

		Preference resizeImageMobileQualityPref = findPreference("remote_upnp_resize_image_mobile_quality");
		// Quality can only be edited while image resizing on mobile is turned on. The summary
		// shows the parsed quality, for example 70.
		resizeImageMobileQualityPref.setEnabled(isResizeImageMobile(this));
		resizeImageMobileQualityPref.setSummary(String.format(getString(R.string.summary_resize_image_mobile_quality), getResizeImageMobileQuality(this)));

		Preference maxCacheSizePref = findPreference("remote_upnp_max_cache_size");
		if (maxCacheSizePref != null) {
			long maxCacheSize = getMaxCacheSize(this);
			// A value of 0 shows the disabled string. Otherwise commons-io formats the byte count
			// from getMaxCacheSize, so 2147483648 is shown as "2 GB".
			maxCacheSizePref.setSummary(String.format(getString(R.string.max_cache_size_summary), maxCacheSize == 0? getString(R.string.disabled): org.apache.commons.io.FileUtils.byteCountToDisplaySize(maxCacheSize)));
		}

		String cacheFolder = BubbleUpnpApp.getMediaCacheDir();
		// The summary is built from the app's media cache directory, not from the raw preference.
		// A null value shows the default folder text.
		String downloadFolderSummary = cacheFolder == null? getString(R.string.default_folder): com.evvera.android.bubbleupnp.AppUtils.getDisplayPath(cacheFolder);

		Preference cacheFolderPref = findPreference("remote_upnp_cache_folder");
		cacheFolderPref.setSummary(downloadFolderSummary);

		ListPreference cacheNetworkTypePref = (ListPreference) findPreference("remote_upnp_cache_network_type");
		cacheNetworkTypePref.setSummary(String.format(getString(R.string.cache_network_type_summary), cacheNetworkTypePref.getEntry()));
	}

	/**
	 * Stores a new cache folder, which may be a tree URI string, a file path, or null to use the
	 * default folder.
	 */
	private void setCacheFolder(String cacheFolder)
	{
		LOGGER.info("new cache folder: " + cacheFolder);

		String oldCacheFolder = RemoteUPnPPrefs.getCacheFolder(this);

		// Choosing the current folder again returns early, so its persisted URI permission is
		// kept. A null choice when null was already stored still goes on.
		if (cacheFolder != null && cacheFolder.equals(oldCacheFolder)) {
			return;
		}

		// The old value is parsed as a URI and its persistable permission is released before it is
		// replaced. This also runs when the old value is a plain file path.
		if (oldCacheFolder != null) {
			AppUtils.releasePersistableUriPermission2(Uri.parse(oldCacheFolder));
		}
		// commit writes synchronously and notifies the registered change listener, which redraws
		// the summaries. Storing null removes the key, so getCacheFolder then returns null.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("remote_upnp_cache_folder", cacheFolder).commit();

		// If write storage permission is missing, the user is asked for it, with a rationale about
		// validating the download folder.
		if (!com.evvera.android.bubbleupnp.AppUtils.hasWriteStoragePermission()) {
			com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_storage_perm_required_rationale_validate_download_dir).request();
		}
	}

	/**
	 * Used under scoped storage. It offers three choices: the in-app folder picker, the system
	 * document tree picker, or going back to the default folder.
	 */
	private void showFolderChooserDialog()
	{
		AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.cache_folder), null);
		builder.setNegativeButton(R.string.cancel, null);

		View dialogLayout = getLayoutInflater().inflate(R.layout.download_folder_dialog, null);

		builder.setView(dialogLayout);

		final AlertDialog dialog = AppUtils.showDialog(builder);

		// Each option dismisses the dialog before it acts, so the dialog does not stay on screen
		// above the picker.
		dialogLayout.findViewById(R.id.internal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.dismissDialog(dialog);
				com.evvera.android.bubbleupnp.AppUtils.pickFolder(RemoteUPnPPrefs.this);
			}
		});

		dialogLayout.findViewById(R.id.external).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.dismissDialog(dialog);
				try {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra("android.content.extra.SHOW_ADVANCED", true);
					// Request code 888 is the one onActivityResult treats as a document tree URI
					// result.
					startActivityForResult(intent, 888);
				} catch (ActivityNotFoundException e) {
					// On a device with no document tree picker, a toast is shown and the setting
					// is left unchanged.
					AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "cannot start Android folder browser");
				}
			}
		});

		Button defaultFolderButton = (Button) dialogLayout.findViewById(R.id.default_folder);
		defaultFolderButton.setText(R.string.use_default_folder);
		dialogLayout.findViewById(R.id.default_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.dismissDialog(dialog);
				// Passing null removes the stored folder, so the default one is used.
				setCacheFolder(null);
			}
		});
	}

	private void showSeekableTracksDialog()
	{
		AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.seekable_tracks), getString(R.string.seekable_tracks_info, com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.local_renderer), getString(R.string.gapless_playback))));
		builder.setPositiveButton(android.R.string.ok, null);
		AppUtils.showDialog(builder);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Cancelled results and any other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && (requestCode == 777 || requestCode == 888)) {
			String cacheFolder = null;

			if (requestCode == 888) {
				Uri folderUri = data.getData();
				// The grant has to be persisted for the folder to stay usable later. If taking it
				// fails, a toast is shown and nothing is stored.
				if (!AppUtils.takePersistableReadWritePermission(folderUri)) {
					AppUtils.showLongToast(this, getString(R.string.failed_to_take_write_perm_on_folder));
					return;
				}

				cacheFolder = folderUri.toString();

				// A tree URI that does not map to a local file is still stored, but the user is
				// warned that adding to the library is disabled.
				if (FileUtils.getLocalFile(DocumentFile.fromTreeUri(this, folderUri)) == null) {
					AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.add_to_library_disabled_warning));
				}
			} else {
				// The 777 result uses the first file in the list, and returns without storing
				// anything if ensureWritableFile returns false. If the extra is missing or the
				// list is empty, cacheFolder stays null and setCacheFolder(null) resets to the
				// default folder.
				if (data.hasExtra("file_path")) {
					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) data.getSerializableExtra("file_path");

					if (!files.isEmpty()) {
						File firstFile = files.get(0);
						if (!AppUtils.ensureWritableFile(this, firstFile)) {
							return;
						}
						cacheFolder = firstFile.getPath();
					}
				}
			}

			setCacheFolder(cacheFolder);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.internet_access);
		
		addPreferencesFromResource(R.xml.remote_upnp_prefs);

		Preference maxBitrateMobilePref = findPreference("remote_upnp_max_bitrate_mobile");
		maxBitrateMobilePref.setEnabled(true);

		if (!maxBitrateMobilePref.isEnabled()) {
			maxBitrateMobilePref.setSummary(R.string.not_available);
		}

		// Flags of 0 leave out BIND_AUTO_CREATE, so the connection only arrives while the service
		// is running. Binding through the application context pairs with the unbind in onDestroy.
		// If the bind fails, the activity finishes.
		if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
			LOGGER.severe("error binding to upnp service");
			finish();
		}

		EditTextPreference resizeImageMobileQualityPref = (EditTextPreference) findPreference("remote_upnp_resize_image_mobile_quality");
		// The image quality input is validated against the bounds 0 and 100.
		AppUtils.bindPreferenceValidator(resizeImageMobileQualityPref, new IntRangeValidator(0, 100));

		clearCachePreference = (CacheClearPreference) findPreference("remote_upnp_clear_cache");
		if (clearCachePreference != null) {
			clearCachePreference.refreshCacheSize();
		}

		EditTextPreference maxCacheSizePref = (EditTextPreference) findPreference("remote_upnp_max_cache_size");
		// Cache size accepts 0 (shown as disabled) up to Integer.MAX_VALUE megabytes. The long
		// multiply in getMaxCacheSize keeps even the top value from overflowing.
		AppUtils.bindPreferenceValidator(maxCacheSizePref, new IntRangeValidator(0, Integer.MAX_VALUE));

		findPreference("remote_upnp_cache_folder").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Under scoped storage the three-choice folder dialog is shown; otherwise the
				// folder picker opens directly.
				if (com.evvera.android.bubbleupnp.AppUtils.isScopedStorageUsed()) {
					showFolderChooserDialog();
				} else {
					com.evvera.android.bubbleupnp.AppUtils.pickFolder(RemoteUPnPPrefs.this);
				}
				return true;
			}
		});

		Preference wizardPref = findPreference("setup_wizard");
		if (wizardPref != null) {
			wizardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The click is ignored until the service is bound, because the server index
					// passed to the wizard comes from getAvailableServerIndex.
					if (upnpService == null) {
						return true;
					}

					Intent intent = new Intent(RemoteUPnPPrefs.this, RemoteUpnpWizardInstallServerActivity.class);
					int serverId = upnpService.getAvailableServerIndex();
					intent.putExtra("remote_server_id", serverId);
					startActivity(intent);

					return true;
				}
			});
		}

		Preference demoServerButton = findPreference("try_demo_server");
		if (demoServerButton != null) {
			demoServerButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(RemoteUPnPPrefs.this, RemoteUpnpWizardDemoActivity.class);
					startActivity(intent);
					return true;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem menuItem;
		// Item id 100001 is matched in onOptionsItemSelected. The icon is tinted with the theme's
		// normal control color and is always shown in the action bar.
		menuItem = menu.add(0, 100001, 0, R.string.help);
		menuItem.setIcon(com.evvera.android.bubbleupnp.AppUtils.createColoredIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getHelp(), ThemeColors.getControlNormalColor()));
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 100001) {
			// Opens the help page in a WebViewActivity, passing the address as the "text" extra
			// together with a window title.
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("text", "https://mediaserver.example/server2");
			intent.putExtra("windowTitle", "BubbleUPnP Server");
			startActivity(intent);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (clearCachePreference != null) {
			// Stops the background cache size calculation while the screen is not visible.
			clearCachePreference.cancelSizeTask();
		}

		// The listener is active only between onResume and onPause, so changes made while paused
		// do not redraw here. onResume redraws everything anyway.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		// When the service is already bound, the server rows are refreshed here. If it is not
		// bound yet, onServiceConnected fills them later.
		if (upnpService != null) {
			for (RemoteServer remoteServer: upnpService.getPlaylistItems()) {
				updateServerPreference(remoteServer);
			}
		}

		updateSummaries();
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("remote_upnp_cache_add_to_db")) {
			// Turning the add-to-database setting on or off applies the new value on a background
			// task.
			AppUtils.executeAsyncTask(new AddToDbTask(isCacheAddToDb(this)), new Void[0]);
		}

		if (key.equals("remote_upnp_seekable_tracks") && isSeekableTracksEnabled(this)) {
			showSeekableTracksDialog();
		}

		// Any key, including keys this screen does not show, redraws all summaries.
		updateSummaries();
	}

	/**
	 * onPreExecute shows an indeterminate progress dialog on the UI thread, doInBackground applies
	 * the setting on a worker thread, and onPostExecute dismisses the dialog.
	 */
	private class AddToDbTask extends AsyncTask<Void, Void, Void> {

		boolean addToDb;
		ProgressDialog progressDialog;

		public AddToDbTask(boolean addToDb)
		{
			this.addToDb = addToDb;
		}

		@Override
		protected Void doInBackground(Void... params) {

			BubbleUPnPServerMediaCache.enableAddToDb(addToDb);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppUtils.dismissDialog(progressDialog);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(RemoteUPnPPrefs.this);
			progressDialog.setMessage(getString(addToDb? R.string.adding_to_music_database: R.string.removing_from_music_database));
			progressDialog.setIndeterminate(true);
			AppUtils.showDialogSafely(progressDialog);
		}
	}

	/**
	 * Shows the selected entry's label as the summary. Preferences that are not list preferences,
	 * and disabled ones, are left alone, so a disabled row keeps any summary set elsewhere.
	 */
	void updateListPreferenceSummary(Preference preference)
	{
		if (!(preference instanceof ListPreference)) {
			return;
		}

		if (!preference.isEnabled()) {
			return;
		}

		ListPreference listPreference = (ListPreference) preference;
		listPreference.setSummary(listPreference.getEntry());
	}

	/**
	 * Fills the row whose key is "remote_server" followed by the server id. Servers that have no
	 * such row in the XML are skipped.
	 */
	protected void updateServerPreference(final RemoteServer remoteServer)
	{
		Preference prefItem = findPreference("remote_server" + remoteServer.getServerId());

		if (prefItem == null)
			return;

		String title = remoteServer.getName();
		// A connected server, meaning one with a handle, gets the connected suffix; for example, a
		// name of "Home" becomes "Home (connected)".
		if (remoteServer.hasHandle()) {
			title += String.format(" (%s)", getString(R.string.connected));
		}
		// Only an empty name without a handle gets here, because the suffix makes the title
		// non-empty. In that case the capitalized unset string is shown.
		if ("".equals(title)) {
			prefItem.setTitle(StringUtils.capitalize(getString(R.string.unset)));
		} else {
			prefItem.setTitle(title);
		}
		String summary = "";
		// With no host the summary stays empty. With the network enabled, it reads "enabled on"
		// plus the network type and, when connected, adds a second line listing the available
		// audio and video transcoding. That line says "no" when neither is available and shows the
		// disabled-by-server text when the server does not allow transcoding. For example, audio
		// only gives "…\nTranscoding support: Audio".
		if (remoteServer.hasHost()) {
			if (remoteServer.isNetworkEnabled()) {
				summary += getString(R.string.enabled_on_x, remoteServer.getNetworkTypeName());

				if (remoteServer.hasHandle()) {
					String transcodingSupportSummary;

					if (remoteServer.getServerInfo().isTranscodingAllowed()) {
						List<String> transcodings = new ArrayList<String>();

						if (remoteServer.getServerInfo().isAudioTranscodingAvailable()) {
							transcodings.add(getString(R.string.audio));
						}
						if (remoteServer.getServerInfo().isVideoTranscodingAvailable()) {
							transcodings.add(getString(R.string.video));	
						}

						transcodingSupportSummary = transcodings.isEmpty()? getString(R.string.no): CommonUtils.join(transcodings, ", ");
					} else {
						transcodingSupportSummary = getString(R.string.disabled_by_server);
					}
					
					summary += String.format("\n%s: %s", getString(R.string.transcoding_support), transcodingSupportSummary);
				}

			} else {
				summary += getString(R.string.disabled);
			}
		}
		prefItem.setSummary(summary);

		prefItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Saves the server under its id before opening its settings screen, which receives
				// the same id.
				remoteServer.saveWithId(RemoteUPnPPrefs.this, null);
				Intent i = new Intent(RemoteUPnPPrefs.this, RemoteServerPrefs.class);
				i.putExtra("remote_server_id", remoteServer.getServerId());
				startActivity(i);
				return true;
			}

		});
	}

	/**
	 * On connect it stores the service and fills every server row. On disconnect it clears the
	 * field, so the wizard click is ignored again.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			upnpService = ((AndroidUpnpService.LocalBinder) binder).getService();

			for (RemoteServer remoteServer: upnpService.getPlaylistItems()) {
				updateServerPreference(remoteServer);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};
}
