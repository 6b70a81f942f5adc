/*
 * Shows and edits the Chromecast transcoding settings. Static getters return each stored choice
 * with its default for callers elsewhere. The activity binds to the UPnP service and rebuilds the
 * screen from the capabilities of the server it picks for transcoding. refreshPreferences alone
 * decides which entries are shown, enabled and summarised; it runs on resume, when the service
 * connects, when the service calls onComplete, and after some preference edits. The change
 * listener is only registered between resume and pause, and the service callback is cleared before
 * unbinding on destroy.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;
import com.real1.bebin2tv.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.logging.Logger;

public class ChromecastPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AndroidUpnpService.Callback2 {

    public static boolean isAc3PassthroughEnabled() {
        return getPrefs().getBoolean("chromecast_enable_ac3_passthrough", false);
    }

    public static boolean isEac3PassthroughEnabled() {
        return getPrefs().getBoolean("chromecast_enable_eac3_passthrough", false);
    }

    public static boolean isTranscodingEnabled() {
		return getPrefs().getBoolean("chromecast_enable_transcoding", true);
	}

    public static boolean isMaxBitrateEnforced() {
        return getPrefs().getBoolean("chromecast_enforce_max_bitrate", true);
    }

    public static boolean isForceVideoTranscode() {
		return getPrefs().getBoolean("chromecast_force_video_transcode", false);
	}

	/**
	 * Returns the limit in Kbps, or 8000 when nothing is stored; the edit-text preference stores
	 * it as a string, and the validator bound in onCreate limits edits to 500–60000.
	 */
	public static int getMaxBitrate() {
        String s = getPrefs().getString("chromecast_max_bitrate", null);
        return s == null ? 8000 : Integer.parseInt(s);
    }

    /**
     * Stored as a string like the bitrate; 0 is used when the key has never been written.
     */
    public static int getPreferredTranscodingMethod() {
        String s = getPrefs().getString("chromecast_preferred_transcoding_method", null);
        return s == null ? 0 : Integer.parseInt(s);
    }

    public static boolean isPreserveMultichannelAudio() {
		return getPrefs().getBoolean("chromecast_preserve_multichannel_audio", false);
	}

    public static boolean isUseHardwareTranscoding() {
        return getPrefs().getBoolean("chromecast_use_hardware_transcoding", true);
    }

    public static String getX264Preset() {
        return getPrefs().getString("chromecast_x264_preset", "medium");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.chromecast_transcoding);

		addPreferencesFromResource(R.xml.chromecast_prefs);

		// Flags 0 leave out BIND_AUTO_CREATE, so the connection only comes up if the service is
		// already running. The binding is made on the application context, so onDestroy must
		// unbind on that same context.
		if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
			logger.severe("error binding to upnp service");
			finish();
		}
		
		// Edits outside 500–60000 are rejected, so the stored text is always a whole number in
		// that range.
		AppUtils.bindPreferenceValidator((EditTextPreference) findPreference("chromecast_max_bitrate"), new IntRangeValidator(500, 60000));

        // References are kept because refreshPreferences removes and re-adds several entries, and
        // findPreference cannot find an entry after it has been removed from the hierarchy.
        overviewCategory = (PreferenceCategory) findPreference("category_transcoding_overview");

        installServerPref = findPreference("install_bubbleupnp_server");
        AppUtils.setActivityOnClick(this, installServerPref, ChromecastWizardActivity.class);

        settingsCategory = (PreferenceCategory) findPreference("category_transcoding_settings");
        x264PresetPref = findPreference("chromecast_x264_preset");
        enforceMaxBitratePref = findPreference("chromecast_enforce_max_bitrate");
        hardwareTranscodingPref = findPreference("chromecast_use_hardware_transcoding");
        forceVideoTranscodePref = findPreference("chromecast_force_video_transcode");
        maxBitratePref = findPreference("chromecast_max_bitrate");
        eac3PassthroughPref = findPreference("chromecast_enable_eac3_passthrough");

        // When the remote flag is off, this entry is removed for the life of the activity;
        // refreshPreferences therefore null-checks it.
        Preference multichannelAudioPref = findPreference("chromecast_preserve_multichannel_audio");
        if (!com.evvera.android.bubbleupnp.AppUtils.isRemoteBoolean("allowCCPreserveMultichannelAudio")) {
            settingsCategory.removePreference(multichannelAudioPref);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The callback is cleared first so the service no longer calls back into this destroyed
		// activity.
		if (upnpService != null) {
			upnpService.setStateCallback(null);
			upnpService = null;
		}
		
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while paused; onResume refreshes first, so changes made meanwhile still
		// show up.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
        refreshPreferences();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected boolean hasResetAction() {
		return true;
	}

	@Override
	protected void doResetPreferences() {
        // A reset clears every preference under both categories, covering the overview toggles as
        // well as the tuning entries.
        AppUtils.clearCategoryPreferences(overviewCategory);
        AppUtils.clearCategoryPreferences(settingsCategory);
	}

	/**
	 * Null until the connection arrives and again after disconnect or destroy; refreshPreferences
	 * treats null as having no server.
	 */
	AndroidUpnpService upnpService;

    Preference installServerPref;
    PreferenceCategory overviewCategory;
    PreferenceCategory settingsCategory;
    Preference x264PresetPref;
    Preference enforceMaxBitratePref;
    Preference forceVideoTranscodePref;
    Preference maxBitratePref;
	Preference hardwareTranscodingPref;
    Preference eac3PassthroughPref;
    private static final Logger logger = Logger.getLogger(ChromecastPrefsActivity.class.getName());

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Registering as state callback makes the service call onComplete, which refreshes the
			// screen again.
			upnpService = ((AndroidUpnpService.LocalBinder) binder).getService();
			upnpService.setStateCallback(ChromecastPrefsActivity.this);
            refreshPreferences();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// A disconnect can follow onDestroy, which has already cleared the field, so there is
			// nothing left to release.
			if (upnpService == null) {
				return;
			}
			upnpService.setStateCallback(null);
			upnpService = null;
		}
	};

	/**
	 * Recomputes every dependent entry from the current server, so it can be called any number of
	 * times. With no service or no server, all capability flags stay false and the summary reads
	 * not supported.
	 */
	private void refreshPreferences() {
        BubbleUPnPServer server = upnpService != null ? upnpService.getServerForRenderer(null, false, null) : null;

        boolean hasServer = server != null;
        // A server that forces transcoding is treated as transcoding on this device, which hides
        // the engine tuning entries below.
        boolean localTranscoding = hasServer && server.isForceTranscode();

		String serverStr;

		// Having any server counts as support at first; the capability string below can lower
		// this.
		boolean supportsTranscoding = hasServer;
		boolean canForceTranscode = false;
		boolean supportsAc3Passthrough = false;
        boolean version68Supported = false;
        boolean supportsStartPositionTranscoding = false;
        boolean version62Supported = false;
        boolean supportsTranscodeEngine = false;

        if (hasServer) {
            if (localTranscoding) {
                serverStr = getString(R.string.chromecast_transcoding_performed_by_this_device);
            } else if (server.isStandalone()) {
                serverStr = getString(R.string.chromecast_transcoding_performed_by_remote_bubbleupnp_server, server.getBaseUrl());
            } else {
                // If the base URL cannot be parsed, the host stays null and is still passed into
                // the message.
                String serverHost = null;
                try {
                    serverHost = new URL(server.getBaseUrl()).getHost();
                } catch (MalformedURLException e) {
                }
                serverStr = getString(R.string.chromecast_transcoding_performed_by_local_bubbleupnp_server, serverHost);
            }

            RendererCapabilities rc = server.getServerInfo();
            if (rc != null) {
                String supportString = rc.getChromecastTranscodeSupportString();
                if (supportString != null) {
                    // Example: a string containing "not found" leaves supportsTranscodeEngine true
                    // but supportsTranscoding false, so every entry that needs both ends up
                    // disabled.
                    supportsTranscoding = !supportString.contains("not found"); // hacky way to find if engine is supported
                    supportsTranscodeEngine = true;
                }
                canForceTranscode = rc.isChromecastTranscodeForceSupported();
                supportsAc3Passthrough = rc.isChromecastAc3Passthrough();
                version68Supported = rc.isVersion68Supported();
                supportsStartPositionTranscoding = rc.isVideoTranscodingStartPosSupported();
                version62Supported = rc.supportsVersion62();
            }

            if (!BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
                // When fallback is not allowed, a second line with the limit notice is added to
                // the summary.
                serverStr = String.format("%s\n%s", serverStr, getString(R.string.transcoding_limited_to, 10));
            }
        } else {
            serverStr = getString(R.string.chromecast_transcoding_not_supported);
        }

        {
            Preference pref = findPreference("chromecast_transcoding_support");
            pref.setSummary(serverStr);
        }

        // The master transcoding switch can only be changed when the server supports transcoding.
        findPreference("chromecast_enable_transcoding").setEnabled(supportsTranscoding);

        AppUtils.updateListSummary(findPreference("chromecast_preferred_transcoding_method"));

        // Local transcoding has no use for preset, bitrate or hardware settings, so they are
        // removed. The other branch adds them back on every refresh, which restores them after a
        // switch away from local mode.
        if (localTranscoding) {
            settingsCategory.removePreference(x264PresetPref);
            settingsCategory.removePreference(maxBitratePref);
            settingsCategory.removePreference(enforceMaxBitratePref);
            settingsCategory.removePreference(hardwareTranscodingPref);
        } else {
            settingsCategory.addPreference(x264PresetPref);
            settingsCategory.addPreference(maxBitratePref);
            settingsCategory.addPreference(enforceMaxBitratePref);
            settingsCategory.addPreference(hardwareTranscodingPref);
            x264PresetPref.setEnabled(supportsTranscoding && supportsTranscodeEngine);
            maxBitratePref.setEnabled(supportsTranscoding && supportsTranscodeEngine);
            enforceMaxBitratePref.setEnabled(supportsTranscoding && supportsTranscodeEngine);
            // Hardware transcoding depends on the version-62 capability rather than on the engine
            // string, and its summary below states the server version it needs when that
            // capability is missing.
            hardwareTranscodingPref.setEnabled(supportsTranscoding && version62Supported);

            String hardwareTranscodingSummary = version62Supported ? getString(R.string.summary_chromecast_use_hardware_transcoding) : getString(R.string.requires, "BubbleUPnP Server 0.9-update24");
            hardwareTranscodingPref.setSummary(hardwareTranscodingSummary);

            String requireEngineUpgradeStr = getString(R.string.requires, "BubbleUPnP Server 0.8.1+");
            // The first argument is the current preset, or the upgrade notice when the engine is
            // not reported; "medium" fills the second argument, matching the getter's default.
            x264PresetPref.setSummary(String.format(getString(R.string.summary_video_encoding_preset), supportsTranscodeEngine ? getX264Preset() : requireEngineUpgradeStr, "medium"));

            int maxBitrate = getMaxBitrate();
            // Example: 8000 gives "8000 Kbps (1000 KB/s)"; the KB/s value uses integer division,
            // so 500 gives 62. Locale.US keeps the digits ASCII.
            maxBitratePref.setSummary(String.format(Locale.US, getString(R.string.summary_chromecast_max_bitrate), supportsTranscodeEngine ? String.format(Locale.US, "%d Kbps (%d KB/s)", maxBitrate, maxBitrate/8) : requireEngineUpgradeStr, 8000));
        }

        forceVideoTranscodePref.setEnabled(supportsTranscoding && canForceTranscode);
        forceVideoTranscodePref.setSummary(getString(R.string.summary_force_video_transcode));

        Preference multichannelAudioPref = findPreference("chromecast_preserve_multichannel_audio");
        // Null when onCreate removed the entry because the remote flag was off.
        if (multichannelAudioPref != null) {
            multichannelAudioPref.setEnabled(supportsTranscoding && supportsTranscodeEngine);
        }

        Preference ac3Pref = findPreference("chromecast_enable_ac3_passthrough");
        final String updateServerStr = "BubbleUPnP Server 0.9+";
        // The AC3 summary uses this text only when the server lacks AC3 passthrough and
        // start-position transcoding is not supported.
        String notSupportedStr = getString(R.string.requires, String.format("%s. %s", updateServerStr, getString(R.string.summary_enable_ac3_passthrough)));
        ac3Pref.setEnabled(supportsTranscoding && supportsAc3Passthrough);

        // When the server supports start-position transcoding, AC3 and E-AC3 are separate entries,
        // and E-AC3 needs version 68. Otherwise the E-AC3 entry is removed, and with version 68
        // the single AC3 entry is titled and described as covering both.
        if (supportsStartPositionTranscoding) {
            ac3Pref.setTitle(R.string.enable_ac3_passthrough);
            ac3Pref.setSummary(R.string.summary_enable_ac3_passthrough);
            settingsCategory.addPreference(eac3PassthroughPref);
            eac3PassthroughPref.setEnabled(supportsTranscoding && version68Supported);
        } else {
            ac3Pref.setTitle(version68Supported ? R.string.enable_ac3_eac3_passthrough : R.string.enable_ac3_passthrough);
            String ac3ModeString = version68Supported ?
                    getString(R.string.summary_enable_ac3_eac3_passthrough) :
                    getString(R.string.summary_enable_ac3_passthrough);
            ac3Pref.setSummary(supportsAc3Passthrough ?
                    ac3ModeString :
                    notSupportedStr);
            settingsCategory.removePreference(eac3PassthroughPref);
        }

        // The install wizard entry is offered only when the service is bound and it reports no
        // server; while unbound, the entry stays hidden.
        if (upnpService == null || upnpService.getBubbleUPnPServer(false) != null) {
            overviewCategory.removePreference(installServerPref);
        } else {
            overviewCategory.addPreference(installServerPref);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // These keys feed the summaries built in refreshPreferences, so the screen is rebuilt to
        // show the new values.
        if ("chromecast_max_bitrate".equals(key) || "chromecast_x264_preset".equals(key) || "chromecast_preferred_transcoding_method".equals(key)) {
            refreshPreferences();
        } else if ("chromecast_force_video_transcode".equals(key)) {
            // The notice appears only when the option is switched on, not when it is switched off.
            if (isForceVideoTranscode()) {
                AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(this, getString(R.string.chromecast_force_video_transcode_dialog));
                builder.setPositiveButton(getString(android.R.string.ok), null);
                AppUtils.showDialog(builder);
            }
        }
    }

    @Override
    public void onComplete() {
        // Called by the service through Callback2; the server or its capabilities may have
        // changed, so everything is recomputed.
        refreshPreferences();
    }
}
