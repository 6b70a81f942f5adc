/*
 * Edits the preferences of one media server, found by the deviceUDN intent extra once the UPnP
 * service binding connects. The category keys are bound to that server's UDN only after it is
 * found, so the preferences resolve per device. Static helpers let other code read the same
 * per-device values with their defaults.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.mediaserver.MediaServer;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class LibraryDevicePrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger logger = Logger.getLogger(LibraryDevicePrefsActivity.class.getName());

    /**
     * Looked up in onCreate. The connection callback relies on them when it assigns the device
     * key, so they must exist before it runs.
     */
    PreferenceCategory upnpTweaksCategory;
    PreferenceCategory otherCategory;

    AndroidUpnpService upnpService;
    MediaServer mediaServer;

    /**
     * Resolves the media server once. A later reconnect keeps the server already found and only
     * refreshes upnpService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

            if (mediaServer != null)
                return;

            String udn = getIntent().getStringExtra("deviceUDN");
            mediaServer = upnpService.getMediaServerById(udn);

            // An unknown UDN closes the screen, since no per-device keys can be set up.
            if (mediaServer == null) {
                logger.warning("cannot find media server udn: " + udn);
                finish();
                return;
            }

            setTitle(upnpService.getServerDisplayName(mediaServer));
            setPreferencesDeviceKey(upnpTweaksCategory, mediaServer.getDevice().getIdentity().getUdn().getIdentifierString());
            setPreferencesDeviceKey(otherCategory, mediaServer.getDevice().getIdentity().getUdn().getIdentifierString());

            updateBrowseMethodPref();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            upnpService = null;
        }
    };

    /**
     * Servers for which isFritzBox is true always get 1, whatever is stored. Otherwise the stored
     * string is parsed, defaulting to "0": a stored "2" gives 2 and an unparsable value gives 0.
     */
    public static int getBrowseMethod(MediaServer server) {
        if (server.isFritzBox())
            return 1;

        try {
            return Integer.parseInt(
                    getPrefs().getString(makeDevicePrefKey(server, "browse_method"), String.valueOf(0))
            );
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Defaults to enabled when the device has no stored value, unlike the force-search and
     * smart-sort flags below, which default to off.
     */
    public static boolean isUpnpSearchEnabled(MediaServer server) {
        return getPrefs().getBoolean(makeDevicePrefKey(server, "enable_upnp_search"), true);
    }

    public static boolean isForceUpnpSearch(MediaServer server) {
        return getPrefs().getBoolean(makeDevicePrefKey(server, "force_upnp_search"), false);
    }

    public static boolean isSmartSortEnabled(MediaServer server) {
        return getPrefs().getBoolean(makeDevicePrefKey(server, "smart_sort"), false);
    }

    /**
     * Requires mediaServer to be set, because the key is built from it.
     */
    private void updateBrowseMethodPref() {
        Preference pref = findPreference(makeDevicePrefKey(mediaServer, "browse_method"));
        AppUtils.updateListSummary(pref);
    }

    @Override
    protected void doResetPreferences() {
        AppUtils.clearCategoryPreferences(upnpTweaksCategory);
        AppUtils.clearCategoryPreferences(otherCategory);
    }

    @Override
    protected boolean hasResetAction() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.library_device_prefs);
        upnpTweaksCategory = (PreferenceCategory) findPreference("upnp_tweaks");
        otherCategory = (PreferenceCategory) findPreference("other");

        // With flags 0 the service is not created by this bind, so the connection only fires once
        // the UPnP service is running. A false result means no binding, and the screen closes.
        if (!getApplicationContext().bindService(new Intent(this,
                AndroidUpnpService.class), serviceConnection,
                0)) {
            logger.severe("error binding to upnp service");
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding uses the application context, the same context the bind was made with.
        AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
    }

    @Override
    protected void onPause() {
        logger.info("onPause");
        super.onPause();
        // The change listener is registered only while the screen is in the foreground and is
        // paired with onResume.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        logger.info("onResume");
        super.onResume();
        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key that starts with browse_method refreshes the summary of this screen's
        // browse-method preference.
        if (key.startsWith("browse_method"))
            updateBrowseMethodPref();
    }
}
