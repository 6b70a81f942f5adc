/*
 * Builds the top-level settings screen and holds static helpers that create per-install
 * identifiers, migrate stored settings across app versions, and open a device picker for
 * per-device settings screens. onCreate wires each row to a handler or sub-screen, removes rows
 * that do not apply, and binds to AndroidUpnpService. The connection callback stores the service
 * and only then hooks up the renderer picker, so handlers that use upnpService see null until the
 * bind completes. The picker lists devices from the service, filters them, and on a tap starts the
 * given activity with the device UDN as an extra. onResume and onPause register and unregister the
 * change listener that keeps summaries current, and onDestroy unbinds.
 */
package com.evvera.android.bubbleupnp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ExtractStreamURLServlet;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.MenuListAdapter;
import com.evvera.upnp.common.AbstractRenderer;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.upnp.dlna.action.UpnpAction;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;

public class PrefsActivity extends BasePreferenceActivity implements
        OnSharedPreferenceChangeListener {
	private final static Logger log = Logger.getLogger(PrefsActivity.class
			.getName());

    /**
     * Key of the purchase row, held as a byte table and turned into a string once at class load by
     * AppUtils.decryptToString.
     */
    private final static byte encodedPrefKeyBytes[] = {(byte) 0x7a, (byte) 0x26, (byte) 0x31, (byte) 0xca, (byte) 0x42, (byte) 0x29, (byte) 0xfe, (byte) 0x6d, (byte) 0xab, (byte) 0x5e, (byte) 0x1f, (byte) 0xfd, (byte) 0xf1, (byte) 0xfd, (byte) 0x8c, (byte) 0x1e};
    public final static String prefKey = AppUtils.decryptToString(encodedPrefKeyBytes);


    /**
     * Null before the bind completes and after a disconnect; set only by upnpServiceConnection.
     */
    protected AndroidUpnpService upnpService;

    /**
     * The "application" category from the layout; onCreate removes rows from it depending on
     * license and platform checks.
     */
    PreferenceCategory applicationCategory;

    private ServiceConnection upnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's local binder, so the service object is reached directly
            // in this process.
            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

            // The renderer settings row gets its click listener only here, because the listener
            // captures the connected service; before the connection the row has no listener from
            // this class.
            setupRendererPreference("individual_upnp_dlna_renderer_settings", PrefsActivity.this, upnpService, RendererDevicePrefsActivity.class, new RendererFilter() {
                @Override
                public boolean accept(AbstractRenderer r) {
                    // Only renderers that RendererDevicePrefsActivity reports as gapless-capable
                    // are offered in the picker.
                    return RendererDevicePrefsActivity.isGaplessCapable(r);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            upnpService = null;
        }
    };

    /**
     * Get-or-create: the first call makes a random UUID, stores it under install_uuid and commits
     * it, and every later call returns that stored value.
     */
    public static String getInstallUuid(Context context) {
        String installUuid = PreferenceManager.getDefaultSharedPreferences(context).getString("install_uuid", null);

        if (installUuid == null) {
            installUuid = UUID.randomUUID().toString();
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("install_uuid", installUuid);
            editor.commit();
        }

        return installUuid;
    }

    /**
     * Same get-or-create pattern on the getPrefs() store; upgradeSettings can later overwrite this
     * key with a value derived from the install UUID.
     */
    public static String getLocalMediaServerUuid() {
        String localServerUuid = getPrefs().getString("local_media_server_uuid", null);

        if (localServerUuid == null) {
            localServerUuid = UUID.randomUUID().toString();
            getPrefs().edit().putString("local_media_server_uuid", localServerUuid).commit();
        }

        return localServerUuid;
    }

    /**
     * Same pattern as the media server UUID, under its own key, so the renderer and server get
     * distinct identifiers.
     */
    public static String getLocalRendererUuid() {
        String localRendererUuid = getPrefs().getString("local_renderer_uuid", null);

        if (localRendererUuid == null) {
            localRendererUuid = UUID.randomUUID().toString();
            getPrefs().edit().putString("local_renderer_uuid", localRendererUuid).commit();
        }

        return localRendererUuid;
    }

    /**
     * An absent key reads as 0.
     */
    public static int getStartupCounter() {
        return getPrefs().getInt("startup_counter", 0);
    }

    /**
     * Read-modify-write: a stored 4 becomes 5.
     */
    public static void incrementStartupCounter() {
        getPrefs().edit().putInt("startup_counter", getStartupCounter() + 1).commit();
    }

    private boolean onPurchaseClick(Preference preference) {
        // Returns true to mark the click as handled, so the framework takes no further default
        // action.
        com.evvera.android.bubbleupnp.AppUtils.startBuyUnlocker(this);
        return true;
    }

    private boolean onRateAppClick(Preference preference) {
        // upnpService is passed as it is and may still be null if the bind has not completed.
        com.evvera.android.bubbleupnp.AppUtils.showRateAppDialog(this, false, upnpService);
        return true;
    }

    private boolean onEmailSupportClick(Preference preference) {
        com.evvera.android.bubbleupnp.AppUtils.emailSupport(this, upnpService);
        return true;
    }

    /**
     * Does nothing but report the click as handled when the service is not yet bound.
     */
    private boolean onLibrariesClick(Preference preference) {
        if (upnpService != null) {
            List<Device> devices = upnpService.getMediaServerDevices();
            // The number in the header is the count of known media servers minus the count of
            // devices returned, taken before the local server is dropped; for example, 7 servers
            // and 5 devices give 2.
            String title = DevicesFragment.formatHeader(R.string.select_library, upnpService.getMediaServers().size() - devices.size());

            // The local server is excluded so the picker lists only other libraries.
            if (upnpService.getLocalServer() != null)
                devices.remove(upnpService.getLocalServer().getDevice());

            // An empty list shows a toast instead of opening an empty sheet.
            if (devices.isEmpty())
                AppUtils.showLongToast(this, getString(R.string.no_applicable_device_found));
            else
                showDevicePickerSheet(this, title, devices, LibraryDevicePrefsActivity.class, upnpService);

        }
        return true;
    }

    /**
     * Keeps the battery-saving row in step with two settings: enabled remote browsing forces the
     * mode off, so the row is disabled with an explanation; otherwise the row is enabled and the
     * summary follows the stored flag, which reads as false when absent.
     */
    private void updateBatterySavingSummary() {
        Preference pref = findPreference("battery_saving_mode");

        if (pref == null)
            return;

        if (MediaServerPrefsActivity.isRemoteBrowsingEnabled(BubbleUpnpApp.getInstance2())) {
            pref.setSummary(getString(R.string.battery_saving_mode_is_force_disabled, getString(R.string.local_and_cloud), getString(R.string.enable_remote_browsing)));
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
            pref.setSummary(getPrefs().getBoolean("battery_saving_mode", false) ? R.string.battery_saving_mode_is_enabled : R.string.battery_saving_mode_is_disabled);
        }
    }


    /**
     * Collects the current now-playing UI defaults, inactivity settings and bottom-tab behaviour
     * into one editor and stores them in a single commit. On legacy builds running Marshmallow or
     * later it also disables the ChooserTargetService component.
     */
    public static void saveAllPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();

        NowPlayingPrefsActivity.putUiDefaults(context, editor);
        ControlPrefsActivity.putInactivityPrefs(context, editor);
        DisplayPrefsActivity.putHideBottomTabsOnScrollDown(context, editor);
        editor.commit();

        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            if (AppUtils.isMarshmallowOrLater()) {
                AppUtils.setComponentEnabled(new ComponentName(context, ChooserTargetService.class), false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void setupRendererPreference(String key, final PreferenceActivity preferenceActivity, final AndroidUpnpService service, final Class klass, final RendererFilter filter) {
        Preference pref = preferenceActivity.findPreference(key);

        if (pref == null)
            return;

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                List<Device> devices = service.getRendererDevices();
                // The header number is the count of renderers minus the count of renderer devices,
                // computed before the active renderer's device is dropped.
                String title = DevicesFragment.formatHeader(R.string.select_renderer, service.getRenderers().size() - devices.size());

                // The device of the renderer manager is excluded, so the picker does not offer the
                // renderer that is already active.
                if (service.getRendererManager() != null)
                    devices.remove(service.getRendererManager().getDevice());

                List<Device> filteredDevices = new ArrayList<Device>();
                for (Device device : devices) {
                    // Each device is looked up in the service's renderer map and cast to
                    // AbstractRenderer for the filter.
                    if (filter.accept((AbstractRenderer) service.getRenderers().get(device)))
                        filteredDevices.add(device);
                }

                // When the filter leaves nothing, a toast appears instead of the sheet.
                if (filteredDevices.isEmpty())
                    AppUtils.showLongToast(preferenceActivity, preferenceActivity.getString(R.string.no_applicable_device_found));
                else
                    showDevicePickerSheet(preferenceActivity, title, filteredDevices, klass, service);

                return true;
            }
        });
    }

    /**
     * Decides which renderers the picker shows; setupRendererPreference calls accept once per
     * candidate device.
     */
    public interface RendererFilter {
        boolean accept(AbstractRenderer r);
    }

    /**
     * Inflates the devices layout, fills its list with the given devices through a
     * RendererListView adapter, and shows the layout as a dialog; tapping a row starts klass for
     * that device and then dismisses the dialog.
     */
    private static void showDevicePickerSheet(Activity activity, String title, List<Device> devices, Class klass, AndroidUpnpService service) {

        @SuppressLint("InflateParams") final View rooView = activity.getLayoutInflater().inflate(R.layout.bottomsheet_devices, null);
        ((TextView) rooView.findViewById(R.id.title)).setText(title);

        MenuListAdapter<Device> adapter = new RendererListView(activity, activity, service, devices, null);

        final ListView listView = rooView.findViewById(R.id.list);

        adapter.setMenuConfigWithoutAnchor(R.id.button_overflow, null);

        // Turns on nested scrolling so the list can cooperate with a scrolling parent container.
        ViewCompat.setNestedScrollingEnabled(listView, true);

        listView.setAdapter(adapter);

        final AdapterView.OnItemClickListener launchListener = new DeviceLaunchListener(klass);

        final Dialog dialog = com.evvera.android.bubbleupnp.AppUtils.createDialog(activity, rooView);

        // Wrapping the launch listener lets the activity start first and the dialog close
        // afterwards, using the dialog created above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launchListener.onItemClick(parent, view, position, id);
                AppUtils.dismissDialog(dialog);
            }
        });

        AppUtils.showDialogSafely(dialog);
    }

    /**
     * Starts klass with the tapped device's UDN identifier string under the deviceUDN extra, using
     * the row's context.
     */
    private static class DeviceLaunchListener implements AdapterView.OnItemClickListener {

        final Class klass;
        androidx.appcompat.app.AlertDialog dialog;

        public DeviceLaunchListener(Class klass) {
            this.klass = klass;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(view.getContext(), klass);
            // The adapter's items are Device objects, so the cast matches what
            // showDevicePickerSheet put in the list.
            Device d = (Device) parent.getItemAtPosition(position);
            String udn = d.getIdentity().getUdn().getIdentifierString();
            intent.putExtra("deviceUDN", udn);
            view.getContext().startActivity(intent);
            AppUtils.dismissDialog(dialog);
        }
    }

    /**
     * Migrates stored settings after an update; upgradeVersion is the version being upgraded from,
     * as the log message states. Most steps are gated by flavor (the app_name string) and a
     * version threshold, so they run only for installs coming from at or below it. Others, such as
     * the cover-action and bitrate rewrites, run on every call. Most edits go to one editor
     * committed near the end; a few steps commit separately or act on files and components
     * directly.
     */
    public static void upgradeSettings(Context context, int upgradeVersion) {

        String flavor = context.getString(R.string.app_name);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();

        // Many blocks below apply only when the app name equals this literal.
        boolean bubbleUPnP = "BubbleUPnP".equals(flavor);

        if (bubbleUPnP && upgradeVersion <= 72) {

            String dir = DownloadsPrefsActivity.getDownloadDir(context);

            // An absolute download directory is stored without its first character, so a path such
            // as /Music becomes Music.
            if (CommonUtils.isAbsolutePath(dir))
                editor.putString("download_dir", dir.substring(1));


            editor.putBoolean("show_album", NowPlayingPrefsActivity.isShowAlbumDefault(context));
        }

        if (bubbleUPnP && upgradeVersion <= 140) {
            log.info(String.format(Locale.ROOT, "upgrading settings from version %d", upgradeVersion));

            // On tablets the scale mode and volume bar mode are set to the current defaults; on
            // screens that are not large, the scale mode and album visibility are. A device
            // matching both conditions gets the scale mode written twice with the same value.
            if (DisplayUtils.isTablet()) {
                editor.putString("scale_cover_to_fit_new", NowPlayingPrefsActivity.getDefaultScaleMode());
                editor.putString("show_volume_bar_mode", NowPlayingPrefsActivity.getVolumeBarModeDefault(context));
            }

            if (!DisplayUtils.isLargeScreen()) {
                editor.putString("scale_cover_to_fit_new", NowPlayingPrefsActivity.getDefaultScaleMode());
                editor.putBoolean("show_album", NowPlayingPrefsActivity.isShowAlbumDefault(context));
            }
        }

        // Applies only when upgrading from exactly 195: a stored maximum bitrate of 10000 is
        // removed from the store.
        if (upgradeVersion == 195) {
            if (ChromecastPrefsActivity.getMaxBitrate() == 10000)
                editor.remove("chromecast_max_bitrate");
        }

        if (upgradeVersion <= 213) {
            // A null version-code base skips the removal; only base 408 removes the stored active
            // renderer UDN.
            Integer base = AppUtils.getVersionCodeBase(context);

            if (base != null && base == 408) {
                String RENDERER_DEVICE_UDN = "activeRendererUDN";

                editor.remove(RENDERER_DEVICE_UDN);
            }
        }

        // Runs on every call: tap action 1 or 2 becomes 3, and long-press action 1 or 2 becomes 5,
        // both stored as strings because these settings are string-valued.
        int tapCoverAction = NowPlayingPrefsActivity.getTapCoverAction(context);

        if (tapCoverAction == 1
                || NowPlayingPrefsActivity.getTapCoverAction(context) == 2)
            editor.putString("tap_cover_action", String.valueOf(3));

        if (NowPlayingPrefsActivity.getLongPressCoverAction(context) == 1
                || NowPlayingPrefsActivity.getLongPressCoverAction(context) == 2)
            editor.putString("long_press_cover_action", String.valueOf(5));

        // Each of the three remote bitrate settings is checked on its own, and a value of 32 is
        // raised to "64".
        if (RemoteUPnPPrefs.getMaxBitrateMobile(context) == 32) {
            editor.putString("remote_upnp_max_bitrate_mobile", "64");
        }

        if (RemoteUPnPPrefs.getMaxBitrateWifiEth(context) == 32) {
            editor.putString("remote_upnp_max_bitrate_wifi_eth", "64");
        }

        if (RemoteUPnPPrefs.getLosslessDownloadBitrate(context) == 32) {
            editor.putString("remote_upnp_lossless_download_bitrate", "64");
        }

        // Only for upgrades from 522 or 523: with direct share off, the chooser target component
        // is disabled on Marshmallow or later.
        if (upgradeVersion == 522 || upgradeVersion == 523) {
            if (!ControlPrefsActivity.isDirectShareEnabled(context)) {
                if (AppUtils.isMarshmallowOrLater())
                    AppUtils.setComponentEnabled(new ComponentName(context, ChooserTargetService.class), false);
            }
        }

        // A stored room equal to the default room string is removed, leaving the key absent.
        if (context.getString(R.string.default_room).equals(LocalRendererPrefsActivity.getOpenHomeRoom(context))) {
            editor.remove("local_renderer_openhome_room");
        }

        // This write uses its own editor and commit, apart from the shared editor.
        if ((bubbleUPnP && upgradeVersion <= 568) || ("BubbleDS".equals(flavor) && upgradeVersion <= 24)) {
            if (flavor.equals(DownloadsPrefsActivity.getDownloadDir(context)))
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("download_dir", null).commit();
        }

        // Converts the old boolean into the newer string setting: false is stored as "1" and true
        // as "2". The old key is then removed, so the conversion happens only once.
        if (prefs.contains("resume_video_playback")) {
            editor.putString("resume_playback", String.valueOf(!prefs.getBoolean("resume_video_playback", true) ? 1 : 2));
            editor.remove("resume_video_playback");
        }

        if (bubbleUPnP && upgradeVersion <= 604) {
            editor.remove("remote_enable_video");
            editor.remove("remote_enable_image");
            editor.remove("filesystem_enable_remote");
            editor.remove("google_music_enable_remote");
        }

        if (bubbleUPnP && upgradeVersion <= 609) {
            // The old extractor key name is decoded the same way as the class-level key and
            // removed only where a local extractor is supported.
            if (ExtractStreamURLServlet.isLocalExtractorSupported()) {
                editor.remove(AppUtils.decryptToString(ExtractStreamURLServlet.old_pref));
            }
        }

        if (bubbleUPnP && upgradeVersion <= 611) {
            // A stored timeout lower than UpnpAction.defaultTimeoutMs is removed from the store.
            if (UPnPPrefsActivity.getActionTimeout() < UpnpAction.defaultTimeoutMs)
                editor.remove("upnp_action_timeout");

            com.evvera.android.bubbleupnp.AppUtils.cleanupRemoteServerPrefs(prefs, editor);
        }

        if (bubbleUPnP && upgradeVersion <= 620) {
            // Copies the current AC3 passthrough state into the EAC3 passthrough key.
            editor.putBoolean("chromecast_enable_eac3_passthrough", ChromecastPrefsActivity.isAc3PassthroughEnabled());
        }

        if (bubbleUPnP && upgradeVersion <= 623) {
            editor.putString("scale_cover_to_fit_new", NowPlayingPrefsActivity.getDefaultScaleMode());
        }

        if (!ControlPrefsActivity.isExitButtonSupported()) {
            editor.putBoolean("notification_exit_button", false);
        }

        // Three license states each carry their own version threshold, and a match on any one
        // applies the block.
        if ((com.evvera.android.bubbleupnp.AppUtils.isLicenseRequired() && upgradeVersion <= 657)
                || (com.evvera.android.bubbleupnp.AppUtils.isLicensedLite() && upgradeVersion <= 34)
                || (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion() && upgradeVersion <= 624)) {

            ControlPrefsActivity.setFlingSupport(BubbleUpnpApp.getInstance2(), true);

            // When the stored theme index equals the default index from resources, it is switched
            // to the system theme index.
            if (Integer.parseInt(BubbleUpnpApp.getInstance2().getString(R.string.default_theme_index)) == DisplayPrefsActivity.getThemeIndex())
                DisplayPrefsActivity.saveThemeIndex(DisplayPrefsActivity.systemThemeIndex);

            editor.remove("tabs_theme");
            editor.remove("drawer_theme");
            editor.remove("now_playing_theme");
        }

        // Runs on every call: if the old extractor flag is still stored, its value (default false)
        // is copied to extractor_cloud and the old key removed.
        String old_pref = AppUtils.decryptToString(ExtractStreamURLServlet.old_pref);

        if (prefs.contains(old_pref)) {
            editor.putBoolean("extractor_cloud", prefs.getBoolean(old_pref, false));
            editor.remove(old_pref);
        }

        String oldExtractorName = AppUtils.decryptToString(ExtractStreamURLServlet.old_extractor);
        // The old extractor file sits in the bin folder under the extractor root; if its decoded
        // name is non-null and the file exists, it is renamed to the current extractor file
        // location.
        File oldExtractorPyFile = oldExtractorName == null ? null : new File(new File(ExtractStreamURLServlet.getExtractorRootDir(), "bin"), oldExtractorName);
        if (oldExtractorPyFile != null && oldExtractorPyFile.exists())
            oldExtractorPyFile.renameTo(ExtractStreamURLServlet.getExtractorFile());


        if ((com.evvera.android.bubbleupnp.AppUtils.isLicenseRequired() && upgradeVersion <= 678)
                || (com.evvera.android.bubbleupnp.AppUtils.isLicensedLite() && upgradeVersion <= 37)
                || (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion() && upgradeVersion <= 626)) {

            // Replaces the random renderer and server UUIDs with values that
            // AndroidUDN.uniqueSystemIdentifier derives from the install UUID plus the app name,
            // with a different suffix for each role.
            String uuidSeed = getInstallUuid(context) + context.getString(R.string.app_name);
            editor.putString("local_renderer_uuid", org.jupnp.android.AndroidUDN.uniqueSystemIdentifier(uuidSeed + "MediaRenderer").getIdentifierString());
            editor.putString("local_media_server_uuid", org.jupnp.android.AndroidUDN.uniqueSystemIdentifier(uuidSeed + "MediaServer").getIdentifierString());
        }

        if ((com.evvera.android.bubbleupnp.AppUtils.isLicenseRequired() && upgradeVersion <= 687) || (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion() && upgradeVersion <= 627)) {
            // Also revokes stored photo-library credentials when any exist; this acts outside the
            // editor.
            editor.remove("slideshow_duration_pos");

            if (GooglePhotosPrefsActivity.hasStoredCredentials())
                GooglePhotosPrefsActivity.revokeAccess(context, true);
        }

        // Everything put on the editor above takes effect here in one commit; the steps after this
        // act outside the editor.
        editor.commit();

        if ((com.evvera.android.bubbleupnp.AppUtils.isLicenseRequired() && upgradeVersion <= 716)
                || (com.evvera.android.bubbleupnp.AppUtils.isPaidVersion() && upgradeVersion <= 630)) {
            // Turned off through the servlet's own setter rather than the shared editor, so it is
            // not part of the commit above.
            ExtractStreamURLServlet.setUseCloudExtractor(false);
        }

        // Deletes the gmusic folder under the no-backup files directory on Lollipop and later, or
        // under the files directory before that; deleteQuietly throws no exception for a missing
        // folder or a failed delete.
        File gMusicCacheDir = new File(AppUtils.isLollipopOrLater() ? context.getNoBackupFilesDir() : context.getFilesDir(), "gmusic");
        org.apache.commons.io.FileUtils.deleteQuietly(gMusicCacheDir);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 25632 are consumed here even when the service is not bound;
        // when bound and the result carries purchased=true, the volume notification is refreshed
        // and the license dialog is shown. Other codes go to the superclass.
        if (requestCode == 25632) {
            if (upnpService != null) {
                if (data != null && data.getBooleanExtra("purchased", false)) {
                    upnpService.showVolumeNotification();
                    com.evvera.android.bubbleupnp.AppUtils.showLicenseDialog(this, true);
                }
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.prefs);

        PreferenceCategory settingsCategory = (PreferenceCategory) findPreference("settings");
        applicationCategory = (PreferenceCategory) findPreference("application");

        // The purchase row is removed when fallback is allowed; otherwise it is enabled and opens
        // the unlocker purchase flow.
        Preference pref = findPreference(prefKey);

        if (pref != null) {

            if (BubbleUpnpApp.getInstance2().isFallbackAllowed())
                applicationCategory.removePreference(pref);
            else {
                pref.setEnabled(true);

                pref.setOnPreferenceClickListener(this::onPurchaseClick);
            }
        }

        pref = findPreference("rate_app");
        if (pref != null) {
            // The rating row stays only when in-app rating should show and the remote flag allows
            // it in settings.
            if (com.evvera.android.bubbleupnp.AppUtils.shouldShowInAppRating() && com.evvera.android.bubbleupnp.AppUtils.isRemoteBoolean("allowRatingInSettings"))
                pref.setOnPreferenceClickListener(this::onRateAppClick);
            else
                applicationCategory.removePreference(pref);
        }

        pref = findPreference("email_support");

        if (pref != null) {
            // The email row is kept only when the remote flag allows it; its summary includes the
            // support address from resources.
            if (com.evvera.android.bubbleupnp.AppUtils.isRemoteBoolean("allowEmailTechSupportInSettings")) {
                pref.setSummary(getString(R.string.email_support_summary, getString(R.string.email_support_address)));
                pref.setOnPreferenceClickListener(this::onEmailSupportClick);
            } else {
                PreferenceCategory category = (PreferenceCategory) findPreference("troubleshooting");
                AppUtils.removePreferenceFromCategory(this, category, pref);
            }
        }

        // Each key opens its sub-screen; both devices and hide_and_unhide_devices lead to
        // HideDevicesActivity.
        AppUtils.setActivityOnClickByKey(this, "now_playing", NowPlayingPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "playlist", PlaylistPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "library", LibraryPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "internet_access_with_bubbleupnp_server", RemoteUPnPPrefs.class);
        AppUtils.setActivityOnClickByKey(this, "control", ControlPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "local_renderer", LocalRendererPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "local_and_cloud", MediaServerPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "about_help", AboutHelpActivity.class);
        AppUtils.setActivityOnClickByKey(this, "devices", HideDevicesActivity.class);
        AppUtils.setActivityOnClickByKey(this, "look_and_feel", DisplayPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "upnp_tweaks", UPnPPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "trakt", TraktPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "downloads", DownloadsPrefsActivity.class);
        AppUtils.setActivityOnClickByKey(this, "hide_and_unhide_devices", HideDevicesActivity.class);

        pref = findPreference("export_import");

        if (pref != null) {

            // Export/import is offered on KitKat or later; earlier versions remove the row.
            if (AppUtils.isKitKatOrLater())
                AppUtils.setActivityOnClickByKey(this, "export_import", ExportImportPrefsActivity.class);
            else
                AppUtils.removePreferenceFromCategory(this, applicationCategory, pref);
        }

        // Flag 0 binds without BIND_AUTO_CREATE, so the connection is made only once the service
        // is running; a false return is only logged.
        if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class),
                upnpServiceConnection, 0)) {
            log.warning("error binding to upnp service");
        }

		pref = findPreference("individual_upnp_dlna_libraries_settings");

        if (pref != null) {
            pref.setOnPreferenceClickListener(this::onLibrariesClick);
        }

		pref = findPreference("chromecast_transcoding");
		if (pref != null) {

            // The cast transcoding row opens its screen where ChromecastRenderer reports support;
            // otherwise it is removed, provided the settings category exists.
            if (ChromecastRenderer.isSupported()) {
                AppUtils.setActivityOnClick(this, pref, ChromecastPrefsActivity.class);
            }
            else if (settingsCategory != null)
                settingsCategory.removePreference(pref);
		}

        // The audio cast row is linked only when isXposedDetected is true, and is removed
        // otherwise.
        if (AppUtils.isXposedDetected()) {
            AppUtils.setActivityOnClickByKey(this, "audio_cast", AudioCastPrefsActivity.class);
        } else
            AppUtils.removePreferenceByKey(this, settingsCategory, "audio_cast");

        pref = findPreference("trakt");

        if (pref != null) {
            // Enabled only when fallback is allowed and storage is scoped; otherwise the row is
            // disabled and its summary says a license is required.
            if (BubbleUpnpApp.getInstance2().isFallbackAllowed() && BubbleUpnpApp.getInstance2().isScopedStorage()) {
                pref.setSummary(R.string.trakt_summary);
                pref.setEnabled(true);
            } else {
                pref.setSummary(R.string.trakt_summary_req_license);
                pref.setEnabled(false);
            }
        }

        pref = findPreference("disable_doze");
        if (pref != null)
            pref.setIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));

        pref = findPreference("what_is_battery_saving_mode");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    com.evvera.android.bubbleupnp.AppUtils.showBatterySavingHelp(PrefsActivity.this);
                    return true;
                }
            });
        }

        pref = findPreference("screen_off_troubleshooting");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // German locales get the de-DE site list in the help text, and all others get
                    // en-US.
                    String defaultLanguage = Locale.getDefault().getLanguage();

                    Intent myIntent = new Intent(PrefsActivity.this, WebViewActivity.class);
                    myIntent.putExtra("text", getString(R.string.screen_off_troubleshooting_help_text,
                            getString(R.string.app_name),
                            getString(R.string.screen_off_troubleshooting_help_text_site_list,
                                    "de".equals(defaultLanguage) ? "de-DE" : "en-US")));
                    myIntent.putExtra("windowTitle", getString(R.string.help));
                    startActivity(myIntent);
                    return true;
                }
            });
        }

        // Records that settings have been opened; apply() writes in the background.
        getPrefs().edit().putBoolean("is_settings_shown", true).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds through the application context, the same one used to bind in onCreate.
        AppUtils.unbindServiceSafely(getApplicationContext(), upnpServiceConnection);
    }

    @Override
    protected void onPause() {
        log.info("onPause");
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Rechecked on every resume: the row is removed on legacy builds, before Marshmallow,
        // while charging, or once this package already ignores battery optimizations. After
        // removal, later resumes find no row.
        Preference pref = findPreference("disable_doze");
        if (pref != null) {
            if (BubbleUpnpApp.getInstance2().isLegacyAndroid()
                || !AppUtils.isMarshmallowOrLater()
                || AppUtils.isCharging() || pm.isIgnoringBatteryOptimizations(getPackageName())) {
                PreferenceCategory category = (PreferenceCategory) findPreference("troubleshooting");
                category.removePreference(pref);
            }
        }

        // Refreshed here because remote browsing can change on another screen while this listener
        // is unregistered.
        updateBatterySavingSummary();

        // Registered after the refresh, so only changes made while the screen is resumed reach the
        // listener.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        // Refreshes the changed row's summary and then the battery row, since the change may be to
        // remote browsing or to the battery flag that feed it.
        Preference pref = findPreference(key);
        AppUtils.updateListSummary(pref);

        updateBatterySavingSummary();
    }



}
