/*
 * Lets the user choose where downloads are saved and provides static getters for the download
 * settings. Tapping the folder preference opens a dialog on Lollipop and later, offering the app's
 * folder chooser, the system document-tree picker (request 888) or the default folder; older
 * versions go straight to the folder chooser. onActivityResult turns either picker's result into a
 * path or URI string, and setDownloadDir releases the previous URI permission, commits the new
 * value and refreshes the summary, which is also refreshed on every resume.
 */
package com.evvera.android.bubbleupnp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class DownloadsPrefsActivity extends BasePreferenceActivity {

    final private static Logger logger = Logger.getLogger(DownloadsPrefsActivity.class.getName());

    /**
     * Null means no custom folder has been chosen.
     */
    public static String getDownloadDir(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("download_dir", null);
    }

    public static boolean isPreserveFolderStructure(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_preserve_folder_structure", false);
    }

    /**
     * Receives a tree URI string, an absolute path or null for the default folder.
     */
    private void setDownloadDir(String s) {

        logger.info("new download dir: " + s);

        String oldUri = getDownloadDir(this);

        // Re-picking the same folder returns early, so the permission just taken for it is not
        // released below.
        if (s != null && s.equals(oldUri))
            return;

        // The previous folder's persisted permission is released before it is overwritten.
        if (oldUri != null)
            AppUtils.releasePersistableUriPermission2(Uri.parse(oldUri));

        // Storing null clears the key, so getDownloadDir then returns null.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("download_dir", s).commit();
        updateDownloadDirSummary();
    }

    private void updateDownloadDirSummary() {
        String dir = BubbleUpnpApp.getDownloadsDir();
        String summary;

        // With no folder set, the summary lists the three public media folders used by default.
        if(dir == null) {
            summary = getString(R.string.default_system_media_folders, com.evvera.android.bubbleupnp.AppUtils.getPublicMediaDir(100), com.evvera.android.bubbleupnp.AppUtils.getPublicMediaDir(101),  com.evvera.android.bubbleupnp.AppUtils.getPublicMediaDir(102));
        } else {
            summary = com.evvera.android.bubbleupnp.AppUtils.getDisplayPath(dir);
        }

        findPreference("download_dir").setSummary(summary);
    }

    private void showDownloadFolderDialog() {
        AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.download_folder), null);
        builder.setNegativeButton(R.string.cancel, null);
        LayoutInflater inflater = getLayoutInflater();
        View pickerView = inflater.inflate(R.layout.download_folder_dialog, null);
        builder.setView(pickerView);
        // Each button dismisses this dialog before starting its action, so the dialog is never
        // left open behind a picker.
        final AlertDialog dialog = AppUtils.showDialog(builder);

        pickerView.findViewById(R.id.internal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dismissDialog(dialog);
                com.evvera.android.bubbleupnp.AppUtils.pickFolder(DownloadsPrefsActivity.this);
            }
        });

        pickerView.findViewById(R.id.external).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dismissDialog(dialog);
                try {
                    // The result comes back to onActivityResult as request 888; if no app handles
                    // the picker, a toast is shown and the setting is unchanged.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 888);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance(), getString(R.string.cannot_start_folder_picker));
                }
            }
        });

        ((Button)pickerView.findViewById(R.id.default_folder)).setText(R.string.use_default_folder);

        pickerView.findViewById(R.id.default_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.dismissDialog(dialog);
                setDownloadDir(null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 888: folder tree picker, 777: folder chooser returning "file_path"
        if (resultCode == RESULT_OK && (requestCode == 777 || requestCode == 888)) {

            String uri = null;

            if(requestCode == 888) {
                Uri sourceUri = data.getData();
                // If a persistable read/write grant cannot be taken, a toast is shown and the
                // method returns before the setting changes.
                if (!AppUtils.takePersistableReadWritePermission(sourceUri)) {
                    AppUtils.showLongToast(this, getString(R.string.failed_to_take_write_perm_on_folder));
                    return;
                }
                uri = sourceUri.toString();
            } else if(data.hasExtra ("file_path")) {
                // Only the first chosen folder is used; an empty list, or a missing "file_path"
                // extra, leaves uri null, and the setting then resets to the default.
                List<File> chosenPaths = (List<File>)data.getSerializableExtra("file_path");
                if(!chosenPaths.isEmpty()) {
                    File outputDir = chosenPaths.get(0);
                    // A folder that is not writable returns without changing the setting.
                    if (!AppUtils.ensureWritableFile(this, outputDir))
                        return;
                    uri = outputDir.getAbsolutePath();
                }
            }

            setDownloadDir(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.downloads);

        addPreferencesFromResource(R.xml.downloads_prefs);

        Preference pref = findPreference("download_dir");

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog offers the document-tree picker, which is used only from Lollipop on;
                // older versions go straight to the app's folder chooser.
                if (AppUtils.isLollipopOrLater())
                    showDownloadFolderDialog();
                else
                    com.evvera.android.bubbleupnp.AppUtils.pickFolder(DownloadsPrefsActivity.this);
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        logger.info("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        logger.info("onResume");
        super.onResume();
        // Refreshed on each resume so the summary matches the stored folder after returning from a
        // picker.
        updateDownloadDirSummary();
    }
}
