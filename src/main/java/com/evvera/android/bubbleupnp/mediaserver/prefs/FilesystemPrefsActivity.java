/*
 * Backs the local storage and mount point settings screen and exposes static getters that other
 * code reads. It stores two custom mount points as either absolute file paths or document tree URI
 * strings, each with an optional display title. Folder choices start from a preference click and
 * go through a chooser dialog or the folder picker, then come back in onActivityResult, which
 * writes them through saveMountPoint. While the screen is resumed, the preference change listener
 * checks each new mount point and resets unreadable ones to empty, and every change refreshes all
 * summaries.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.FileUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import app.permission.PermissionResult;
import app.permission.PermissionRequest;
import app.permission.listener.AcceptedListener;

import org.apache.commons.lang3.StringUtils;

public class FilesystemPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger log = Logger.getLogger(FilesystemPrefsActivity.class.getName());

	/**
	 * Returns "" for unset keys, so callers test emptiness rather than null.
	 */
	public static String getStringPref(String name) {
		return getPrefs().getString(name, "");
	}

	/**
	 * Any key other than the first display title key maps to mount point 2. When the mount point
	 * is set but no title is stored, the title defaults to the display form of the mount point's
	 * stored path.
	 */
	public static String getMountPointDisplayTitle(String prefName) {

		String mountPointPrefName = prefName.equals("custom_mount_point1_display_title") ? "custom_mount_point1" : "custom_mount_point2";

		if (!isMountPointSet(mountPointPrefName))
			return "";

		return getPrefs().getString(prefName, com.evvera.android.bubbleupnp.AppUtils.getDisplayPath(getStringPref(mountPointPrefName)));
	}

	public static boolean isHideHiddenFiles(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filesystem_hide_hidden", true);
	}

	/**
	 * Falls back to 32 only when the key is absent; a stored non-numeric string makes parseInt
	 * throw NumberFormatException.
	 */
	public static int getMaxFileCountForMetadata(Context context) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString("filesystem_max_filecount_for_metadata", null);
		if (value == null)
			return 32;
		return Integer.parseInt(value);
	}

	/**
	 * Builds a bit mask from three independent bits. For example, with filesystem content enabled,
	 * mount point 1 empty and mount point 2 set, the result is 8 | 0x20 = 0x28 (40).
	 */
	public static int getContentFlag() {
		int flag = 0;

		if (getPrefs().getBoolean("enable_filesystem_content", true))
			flag |= 8;

		if (isMountPointSet("custom_mount_point1"))
			flag |= 0x10;

		if (isMountPointSet("custom_mount_point2"))
			flag |= 0x20;

		return flag;
	}

	public static boolean isMountPointSet(String name) {
		return !StringUtils.isEmpty(getStringPref(name));
	}

	/**
	 * The stored value may be a file path or a tree URI string; it counts as valid only when it
	 * resolves to an existing, readable directory.
	 */
	public static boolean isMountPointValid(String name) {
		DocumentFile mediaSource = FileUtils.documentFromPath(getStringPref(name));

		return mediaSource != null && mediaSource.exists() && mediaSource.isDirectory() && mediaSource.canRead();
	}

	/**
	 * Called from onResume and after every preference change, so summaries follow both picker
	 * results and direct edits.
	 */
	private void updateSummaries() {

		Preference tmpPref = findPreference("filesystem_max_filecount_for_metadata");

		if (tmpPref != null) {
			int maxFileCount = getMaxFileCountForMetadata(this);
			tmpPref.setSummary(getString(R.string.summary_filesystem_max_filecount_for_metadata, maxFileCount));
		}

		updateMountPointSummary("custom_mount_point1");
		updateMountPointSummary("custom_mount_point2");
		updateDisplayTitlePref("custom_mount_point1_display_title");
		updateDisplayTitlePref("custom_mount_point2_display_title");
	}

	/**
	 * With no mount point, getMountPointDisplayTitle returns "", so the title preference is
	 * disabled and its summary shows the no mount point text instead.
	 */
	private void updateDisplayTitlePref(String key) {
		String displayTitle = getMountPointDisplayTitle(key);

		boolean isDisplayTitleSet = displayTitle.length() > 0;
		Preference pref = findPreference(key);

		if (!isDisplayTitleSet) {
			displayTitle = getString(R.string.no_mount_point);
		}

		pref.setEnabled(isDisplayTitleSet);
		pref.setSummary(getString(R.string.summary_mount_point_display_title, displayTitle, getString(R.string.library)));
	}

	private void updateMountPointSummary(String key) {
		String path = getStringPref(key);

		Preference pref = findPreference(key);
		pref.setSummary(String.format(getString(R.string.custom_mount_point_summary), path.length() == 0 ? "none" : path));
	}

	/**
	 * Request code BROWSE_FOLDER1 selects slot 1 and any other code selects slot 2. Removing the
	 * display title makes it fall back to the new path's display form instead of keeping a title
	 * written for the old folder. An empty path clears the mount point.
	 */
	private void saveMountPoint(int requestCode, String path) {
		String mountPointKey = requestCode == BROWSE_FOLDER1 ? "custom_mount_point1" : "custom_mount_point2";
		String mountPointDisplayTitleKey = requestCode == BROWSE_FOLDER1 ? "custom_mount_point1_display_title" : "custom_mount_point2_display_title";

		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(mountPointKey, path).remove(mountPointDisplayTitleKey).commit();
	}

	/**
	 * On Lollipop and later the click opens a chooser between the folder picker, the system tree
	 * picker and clearing. Older versions go straight to the folder picker with the permission
	 * check.
	 */
	private void setupMountPointClick(String key, final int requestCode) {
		Preference pref = (Preference) findPreference(key);

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				if (AppUtils.isLollipopOrLater()) {
					showMountPointDialog(requestCode);
				}
				else {
					browseForFolder(requestCode, true);
				}
				return true;
			}

		});
	}

	/**
	 * Plain folder picker results return these codes unchanged; tree picker results return them
	 * plus BROWSE_FOLDER_SAF_REQUEST_CODE_OFFSET.
	 */
	private static final int BROWSE_FOLDER1 = 777;
	private static final int BROWSE_FOLDER2 = 778;

	/**
	 * Each button dismisses the dialog before it acts, so only one action runs per dialog.
	 */
	private void showMountPointDialog(final int requestCode) {

		AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.mount_point), null);

		builder.setNegativeButton(R.string.cancel, null);

		View v = getLayoutInflater().inflate(R.layout.mount_point_folder_dialog, null);
		builder.setView(v);

		final AlertDialog dialog = AppUtils.showDialog(builder);

		v.findViewById(R.id.internal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.dismissDialog(dialog);
				browseForFolder(requestCode, true);
			}
		});

		v.findViewById(R.id.external).setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(View v) {
				AppUtils.dismissDialog(dialog);

				try {
					// The SHOW_ADVANCED extra asks the system picker to show all storage volumes.
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
							.putExtra("android.content.extra.SHOW_ADVANCED", true);

					// The offset makes the result code 1665 or 1666, which tells onActivityResult
					// that the data holds a tree URI rather than a file list.
					startActivityForResult(intent, requestCode + BROWSE_FOLDER_SAF_REQUEST_CODE_OFFSET);

				}
				catch (ActivityNotFoundException ex) {
					AppUtils.showLongToast(BubbleUpnpApp.getInstance(), "cannot start Android folder browser");
				}
			}
		});

		v.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.dismissDialog(dialog);
				saveMountPoint(requestCode, "");
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results change nothing. The check on 1665 and 1666 must stay in step
		// with BROWSE_FOLDER1, BROWSE_FOLDER2 and the offset, 777 + 888 and 778 + 888.
		if (resultCode == RESULT_OK) {

			// folder tree picker results come back with the offset added to the request code
			boolean isSAFUri = requestCode == 1665 || requestCode == 1666;

			if (isSAFUri) {
				requestCode -= BROWSE_FOLDER_SAF_REQUEST_CODE_OFFSET;
			}

			if (requestCode == BROWSE_FOLDER1 || requestCode == BROWSE_FOLDER2) {

				String path = null;

				if (isSAFUri) {
					Uri sourceUri = data.getData();
					// A persistable read grant keeps the tree readable after restarts; if it
					// fails, nothing is saved, so no unreadable URI gets stored.
					if (!AppUtils.takePersistableUriPermission2(sourceUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)) {
						AppUtils.showLongToast(this, getString(R.string.failed_to_take_read_perm_on_folder));
						return;
					}
					path = sourceUri.toString();
				}
				else {

					if (!data.hasExtra("file_path")) {
						return;
					}

					@SuppressWarnings("unchecked")
					List<File> files = (List<File>) data.getSerializableExtra("file_path");

					// An empty list comes back from the picker's default button, which
					// onActivityResult treats as clearing the mount point by saving "".
					if (files.isEmpty()) {
						path = "";

					}
					else {

						// Only the first selected folder is used.
						File file = files.get(0);
						path = file.getAbsolutePath();
					}
				}

				if (path != null) {
					saveMountPoint(requestCode, path);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.local_storage_and_mount_points);
		addPreferencesFromResource(R.xml.filesystem_prefs);

		EditTextPreference epref;

		epref = (EditTextPreference) findPreference("filesystem_max_filecount_for_metadata");

		if (epref != null) {
			// Limits the entered file count to 0 through 200.
			AppUtils.bindPreferenceValidator(epref, new IntRangeValidator(0, 200));
		}

		setupMountPointClick("custom_mount_point1", BROWSE_FOLDER1);
		setupMountPointClick("custom_mount_point2", BROWSE_FOLDER2);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		log.info("onDestroy");
	}

	@Override
	protected void onPause() {
		log.info("onPause");
		super.onPause();
		// Unregistering here pairs with registration in onResume, so validation and summary
		// updates run only while the screen is in the foreground.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
		updateSummaries();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@TargetApi(19)
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("custom_mount_point1") || key.equals("custom_mount_point2")) {
			String directory = getStringPref(key);
			// An empty value is allowed and means unset. Resetting to "" below fires this listener
			// again, but the empty value then passes this check, so the loop stops after one
			// round.
			if (directory.length() > 0 && !isMountPointValid(key)) {
				AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.invalid_input), String.format(getString(R.string.directory_is_invalid), directory));
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, null);
				// The dialog is not cancelable and only informs; the reset happens immediately
				// without waiting for OK.
				AppUtils.showDialog(builder);

				SharedPreferences.Editor editor = findPreference(key).getEditor();
				editor.putString(key, "");
				editor.commit();
			}
		}
		else if (key.equals("custom_mount_point1_display_title") || key.equals("custom_mount_point2_display_title")) {
			String displayTitle = sharedPreferences.getString(key, null);
			// Removing an emptied title lets getMountPointDisplayTitle fall back to the path's
			// display form. The removal fires another callback where getString returns null, which
			// ends the cycle.
			if ("".equals(displayTitle)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove(key);
				editor.commit();
			}
		}

		updateSummaries();
	}

	final static int BROWSE_FOLDER_SAF_REQUEST_CODE_OFFSET = 888;

	/**
	 * When checkPermission is true, the storage permission is requested first and, once granted,
	 * this method calls itself with false to skip the check and open the picker. Results come back
	 * with the unmodified request code.
	 */
	protected void browseForFolder(final int requestCode, boolean checkPermission) {

		final String PERM_STRING = "android.permission.READ_EXTERNAL_STORAGE";

		if (checkPermission) {

			String msg = getString(R.string.storage_perm_required_rationale_media_store_filesystem, "READ_EXTERNAL_STORAGE");
			PermissionRequest pr = com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(this, PERM_STRING, msg);
			pr.addAcceptedListener(new AcceptedListener() {
				@Override
				public void onAccepted(PermissionResult result) {
					browseForFolder(requestCode, false);
				}
			});

			pr.request();
			return;
		}

		Intent intent = com.evvera.android.bubbleupnp.AppUtils.createThemedFilePickerIntent(this);

		// The picker opens at the filesystem root, and its default button is labelled "clear".
		intent.putExtra("file_path", "/");
		intent.putExtra("default_button_label", getString(R.string.clear));
		app.folderpicker.FolderPicker.start(this, requestCode, intent);
	}
}
