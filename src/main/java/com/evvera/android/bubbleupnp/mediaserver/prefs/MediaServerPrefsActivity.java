/*
 * Settings screen for the local media server and its media sources, plus static getters that read
 * those settings from the default shared preferences for use elsewhere. On create it loads the
 * preference XML, wires entries to their sub-screens and binds to AndroidUpnpService. Once bound,
 * updateEnabledStates greys out entries the running server cannot use. While resumed it listens
 * for preference changes: it applies advertising changes to the service, opens a confirmation
 * dialog when remote browsing is switched on and refreshes summaries.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.DisplayPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class MediaServerPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger log = Logger.getLogger(MediaServerPrefsActivity.class.getName());
    /**
     * Set and cleared by serviceConnection. It is null until binding completes and after a
     * disconnect, so each use is null-checked.
     */
    protected AndroidUpnpService upnpService;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Enabled states depend on the server, so they are recomputed as soon as the service
            // is available.
            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();
            updateEnabledStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Returns null when the setting was never saved; updateAllowedClientsSummary shows a null or
     * empty value as the all-clients label.
     */
    public static String getAllowedRemoteClients(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("allowed_remote_clients", null);
    }

    public static boolean isCloudUseProxy(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("cloud_use_proxy", false);
    }

    /**
     * Each source returns its own bit or 0, so the OR yields a mask of enabled sources. For
     * example, a Google Photos flag of 8192 with every other source returning 0 gives 8192.
     */
    public static int getContentFlags(Context ctx) {
        return AndroidLibraryPrefsActivity.getContentFlag() | FilesystemPrefsActivity.getContentFlag() |
                GoogleDrivePrefsActivity.getContentFlag() | DropboxPrefsActivity.getContentFlag() |
                SkyDrivePrefsActivity.getContentFlag() | AudioCastPrefsActivity.getContentFlag() |
                GooglePhotosPrefsActivity.getContentFlag() | BoxPrefsActivity.getContentFlag() |
                TidalPrefsActivity.getContentFlag() | QobuzPrefsActivity.getContentFlag();
    }

    public static boolean isLocalMediaServerEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_local_media_server_new", true);
    }

    /**
     * Splits the comma-separated setting into trimmed paths: "/a, /b" gives the files /a and /b. A
     * null or empty setting returns an empty, modifiable list.
     */
    public static List<File> getExcludedRemoteDirs(Context ctx) {
        String excludedDirs = PreferenceManager.getDefaultSharedPreferences(ctx).getString("exclude_remote_dirs", null);
        List<File> result = new ArrayList<File>();

        if (excludedDirs == null || excludedDirs.length() == 0) {
            return result;
        }

        for (String dir : excludedDirs.split(",")) {
            result.add(new File(dir.trim()));
        }
        return result;
    }


    /**
     * Legacy Android always reports advertising as off, whatever is stored; otherwise the setting
     * defaults to on.
     */
    public static boolean isAdvertisingEnabled(Context ctx) {
        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("local_media_server_advertising", true);
    }

    public static boolean isRemoteBrowsingEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("local_media_server_enable_remote_browsing", false);
    }

    /**
     * An unset or empty name falls back to a default that embeds the device model, so the returned
     * name is never empty.
     */
    public static String getNetworkName(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("local_media_server_network_name", null);
        if (StringUtils.isEmpty(name)) {
            return String.format("Bebin2TV Media Server (%s)", Build.MODEL);
        }


        return name;
    }

    public static boolean isRemoteBrowsingReminderEnabled(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("local_media_server_remote_browsing_reminder", true);
    }

    /**
     * The preference may be absent from the loaded screen, hence the null check.
     */
    private void updateAllowedClientsSummary() {
        EditTextPreference allowedRemoteClientsPref = (EditTextPreference) findPreference("allowed_remote_clients");

        if (allowedRemoteClientsPref == null) {
            return;
        }

        String allowedClients = getAllowedRemoteClients(this);
        if (StringUtils.isEmpty(allowedClients)) {
            allowedClients = getString(R.string.all_clients);
        }
        allowedRemoteClientsPref.setSummary(String.format(getString(R.string.allowed_remote_clients_summary),
                allowedClients));
    }

    /**
     * Computes three nested levels, each requiring the one before. The device is ready when the
     * service is bound, a local server exists and its device is not hidden. The service is ready
     * when that server also supports remote browsing. Remote settings are usable only when remote
     * browsing is also switched on. Most source and server entries follow the first level, the
     * remote browsing switch follows the second, and its sub-settings follow the third.
     */
    private void updateEnabledStates() {
        boolean isDeviceReady = upnpService != null && upnpService.getLocalMediaServer() != null && !DisplayPrefsActivity.isDeviceHidden(upnpService.getLocalMediaServer().getLocalDevice());
        boolean isServiceReady = isDeviceReady && upnpService.getLocalMediaServer().supportsRemoteBrowsing();
        boolean isRemoteEnabled = isServiceReady && isRemoteBrowsingEnabled(this);

        AppUtils.setPreferenceEnabledByKey(this, "local_media_server_network_name", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "local_media_server_advertising", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "local_media_server_enable_remote_browsing", isServiceReady);
        AppUtils.setPreferenceEnabledByKey(this, "configure_media_allowed_for_remote_browsing", isRemoteEnabled);
        AppUtils.setPreferenceEnabledByKey(this, "local_media_server_remote_browsing_reminder", isRemoteEnabled);
        AppUtils.setPreferenceEnabledByKey(this, "allowed_remote_clients", isRemoteEnabled);

        AppUtils.setPreferenceEnabledByKey(this, "android_media_library", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "local_storage_and_mount_points", isDeviceReady);

        AppUtils.setPreferenceEnabledByKey(this, "exclude_remote_dirs", isDeviceReady);

        AppUtils.setPreferenceEnabledByKey(this, "tidal_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "qobuz_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "google_music_prefs", isDeviceReady);

        AppUtils.setPreferenceEnabledByKey(this, "google_drive_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "google_photos_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "dropbox_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "box_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "amazon_cloud_drive_prefs", isDeviceReady);
        AppUtils.setPreferenceEnabledByKey(this, "skydrive_prefs", isDeviceReady);

        AppUtils.setPreferenceEnabledByKey(this, "cloud_use_proxy", isDeviceReady);

        AppUtils.setPreferenceEnabledByKey(this, "saved_playlists_prefs", isDeviceReady);
    }

    /**
     * A null or empty value is shown as the none label.
     */
    private void updateExcludeDirsSummary() {
        EditTextPreference excludeDirsPref = (EditTextPreference) findPreference("exclude_remote_dirs");
        if (excludeDirsPref == null) {
            return;
        }
        String excludeDirs = PreferenceManager.getDefaultSharedPreferences(this).getString("exclude_remote_dirs", null);
        if (excludeDirs == null || excludeDirs.length() == 0) {
            excludeDirs = getString(R.string.none);
        }
        excludeDirsPref.setSummary(String.format(getString(R.string.exclude_remote_dirs_summary), excludeDirs));
    }

    private void updateNetworkNameSummary() {

        Preference pref = findPreference("local_media_server_network_name");
        if (pref == null) {
            return;
        }
        pref.setSummary(String.format(getString(R.string.summary_local_media_server_network_name), getNetworkName(this)));
    }

    /**
     * Shown after remote browsing is switched on. OK keeps it on and re-advertises the server;
     * Cancel switches it back off.
     */
    private void showRemoteBrowsingDialog() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(this);

        View contentView = LayoutInflater.from(this).inflate(R.layout.enable_remote_browsing_dialog, null);
        TextView wallOfText = (TextView) contentView.findViewById(R.id.remote_browsing_wall_of_text);

        wallOfText.setMovementMethod(LinkMovementMethod.getInstance());
        wallOfText.setText(Html.fromHtml(getString(R.string.remote_browsing_wall_of_text)));

        contentView.findViewById(R.id.remote_browsing_prefs).setOnClickListener(new View.OnClickListener() {
                                                                                    public void onClick(View v) {
                                                                                        Intent intent = new Intent(MediaServerPrefsActivity.this, MediaServerRemoteBrowsingPrefsActivity.class);
                                                                                        intent.putExtra(MediaServerRemoteBrowsingPrefsActivity.handleChangesExtra, false);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                }
        );

        builder.setView(contentView);

        final CheckBox reminderCheck = (CheckBox) contentView.findViewById(R.id.remote_browsing_reminder);
        // The box starts checked regardless of the stored reminder setting, so leaving it checked
        // while that setting is off counts as a change.
        reminderCheck.setChecked(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (upnpService != null) {
                    upnpService.readvertiseLocalMediaServer();
                }

                // When the reminder choice differs from what is stored, the new value is saved and
                // the activity restarts with its own intent so the screen reloads with current
                // values. Otherwise only the enabled states are refreshed.
                if (reminderCheck.isChecked() != isRemoteBrowsingReminderEnabled(BubbleUpnpApp.getInstance2())) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());

                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("local_media_server_remote_browsing_reminder", reminderCheck.isChecked()).commit();

                    finish();
                    startActivity(getIntent());
                } else {
                    updateEnabledStates();
                }
            }
        }
        );

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());

                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // Committing false also reaches onSharedPreferenceChanged while this
                        // screen is resumed, which re-advertises the server. The restart then
                        // shows the switch as off.
                        prefsEditor.putBoolean("local_media_server_enable_remote_browsing", false).commit();

                        finish();
                        startActivity(getIntent());
                    }
                }
        );

        AppUtils.showDialog(builder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.local_and_cloud);

        addPreferencesFromResource(R.xml.media_server_prefs);

        // Each of these entries opens its own settings screen when tapped.
        AppUtils.setActivityOnClickByKey(this, "android_media_library", AndroidLibraryPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "google_drive_prefs", GoogleDrivePrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "local_storage_and_mount_points", FilesystemPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "dropbox_prefs", DropboxPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "skydrive_prefs", SkyDrivePrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "tidal_prefs", TidalPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "qobuz_prefs", QobuzPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "google_photos_prefs", GooglePhotosPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "box_prefs", BoxPrefsActivity.class);

        AppUtils.setActivityOnClickByKey(this, "configure_media_allowed_for_remote_browsing", MediaServerRemoteBrowsingPrefsActivity.class);

        // Bound through the application context with flags 0, so the service is not created here
        // and onServiceConnected fires only once the service is running. onDestroy unbinds with
        // the same application context.
        if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection,
                0)) {
            log.severe("error binding to upnp service");
        }

        PreferenceCategory cloudCategory = (PreferenceCategory) findPreference("cloud");
        // hide the Google cloud entries when they are not supported
        if (cloudCategory != null && !com.evvera.android.bubbleupnp.AppUtils.isGmsOrNotNeeded()) {
            AppUtils.removePreferenceByKey(this, cloudCategory, "google_drive_prefs");
            AppUtils.removePreferenceByKey(this, cloudCategory, "google_photos_prefs");
            AppUtils.removePreferenceByKey(this, cloudCategory, "google_music_prefs");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
    }

    @Override
    protected void onPause() {
        log.info("onPause");

        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        log.info("onResume");

        super.onResume();

        // Summaries are refreshed on every resume because the listener does not hear changes made
        // while the screen is paused.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        updateNetworkNameSummary();
        updateExcludeDirsSummary();
        updateAllowedClientsSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Changes to the name or to the server on/off switch only show a restart toast; nothing is
        // applied here.
        switch (key) {
            case "local_media_server_network_name":
            case "enable_local_media_server_new":
                showRestartAppToast();
                break;

            case "local_media_server_advertising":
                // Advertising is applied to the running service at once. If the service is not
                // bound, only the enabled states are refreshed.
                if (upnpService != null) {
                    upnpService.applyMediaServerPrefs(isAdvertisingEnabled(this));
                    upnpService.showRemoteBrowsingReminder();
                }

                updateEnabledStates();
                break;

            case "local_media_server_enable_remote_browsing":
                // Switching remote browsing on goes through the confirmation dialog, which
                // re-advertises on OK; switching it off re-advertises straight away.
                if (isRemoteBrowsingEnabled(this)) {
                    showRemoteBrowsingDialog();
                } else {
                    if (upnpService != null) {
                        upnpService.readvertiseLocalMediaServer();
                    }

                    updateEnabledStates();
                }
                break;

            case "allowed_remote_clients":
                updateAllowedClientsSummary();
                break;

            case "exclude_remote_dirs":
                updateExcludeDirsSummary();
                break;
        }
    }
}
