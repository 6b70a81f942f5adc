/*
 * Edits and reads per-renderer playback settings. Each setting is a SharedPreferences entry whose
 * key combines a base name with the renderer through makeDevicePrefKey, and the static getters
 * fall back to defaults taken from the renderer's capabilities. onCreate loads the XML screen and
 * binds the UPnP service. On connect the activity resolves the renderer from the deviceUDN extra,
 * prunes preferences it can't use, rekeys both categories to the device, refreshes every summary
 * and registers for changes. onSharedPreferenceChanged then routes each edited key to its
 * refresher and pushes polling and eventing changes to the live renderer.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.evvera.android.bubbleupnp.fling.FireTV;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.real1.bebin2tv.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import app.upnp.avrenderer.UPnPAVRenderer;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("deprecation")
public class RendererDevicePrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AndroidUpnpService.Callback2 {

    private static final Logger logger = Logger.getLogger(RendererDevicePrefsActivity.class.getName());

    /**
     * Non-null only while bound; updateTranscodingSummary tolerates null and then leaves the
     * decoding-device text empty.
     */
    AndroidUpnpService upnpService;
    /**
     * Resolved on the first service connection and kept across reconnects; the update methods and
     * change handler assume it is set.
     */
    AbstractRenderer renderer;
    /**
     * Null when the renderer cannot detect external stops and the preference was removed, which
     * updateGaplessPrefState checks.
     */
    Preference detectExternalStopPref;
    PreferenceCategory ffmpegCategory;
    PreferenceCategory upnpTweaksCategory;

    public static boolean isDetectExternalStopEnabled(AbstractRenderer renderer) {
        // Renderers failing isExternalStopDetectable report false here, whatever value is stored.
        if (!isExternalStopDetectable(renderer))
            return false;

        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "detect_external_stop"), false);
    }

    public static boolean isGaplessControlEnabled(AbstractRenderer renderer) {
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "enable_gapless_control"), false);
    }

    public static int getTranscodeMode(AbstractRenderer renderer) {
        // Falls back to 1 only when initDevicePrefs has not stored a value, since initDevicePrefs
        // stores 1 or 0 from supportsPCM; updateTranscodingSummary treats 0 as transcoding off.
        return Integer.parseInt(getPrefs().getString(makeDevicePrefKey(renderer, "renderer_audio_transcoding"), String.valueOf(1)));
    }
    public static boolean isBitDepthConversionEnabled(AbstractRenderer renderer) {
        // Defaults to converting when the renderer lacks 24-bit support: supports24Bit() false
        // gives true.
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "renderer_ffmpeg_convert_24_bit_audio_to_16_bit"),!renderer.supports24Bit());
    }

    public static boolean isDownmixEnabled(AbstractRenderer renderer) {
        // Same inversion: a renderer without multichannel support defaults to downmixing.
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "renderer_ffmpeg_downmix_multichannel_to_stereo"), !renderer.supportsMultichannel());
    }

    public static int getMaxSamplerate(AbstractRenderer renderer) {
        // The fallback is the renderer's own maximum turned into a string and parsed back,
        // matching the string values the list preference stores.
        return Integer.parseInt(getPrefs().getString(makeDevicePrefKey(renderer, "renderer_ffmpeg_max_samplerate"), String.valueOf(renderer.getMaxSamplerate())));

    }

    public static int getResamplingQuality(AbstractRenderer renderer) {
        return Integer.parseInt(getPrefs().getString(makeDevicePrefKey(renderer, "renderer_ffmpeg_resampling_quality"), "20"));
    }

    public static int getTranscodeFormat(AbstractRenderer renderer) {
        return Integer.parseInt(getPrefs().getString(makeDevicePrefKey(renderer, "renderer_ffmpeg_transcode_format"), String.valueOf(0)));
    }

    public static boolean isMimeTypeCheckEnabled(AbstractRenderer renderer) {
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "renderer_mimetype_check"), true);
    }

    public static int getPollingIntervalMs(AbstractRenderer renderer) {
        // A null stored value means never set and gives the renderer's default interval; a
        // non-numeric string would make parseInt throw.
        String value = getPrefs().getString(makeDevicePrefKey(renderer, "renderer_polling_interval"), null);
        if (value == null)
            return AbstractRenderer.DEFAULT_TIME_TASK_POLLING_INTERVAL_MS;

        return Integer.parseInt(value);
    }

    public static boolean isShoutcastEnabled(AbstractRenderer renderer) {
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "supports_shoutcast"), renderer.supportsShoutcast());
    }

    public static boolean isEventingEnabled(AbstractRenderer renderer) {
        boolean isBose = renderer.isBose();
        // Eventing defaults on only for renderers whose isBose() is true.
        return getPrefs().getBoolean(makeDevicePrefKey(renderer, "use_eventing"), isBose);
    }

    public static boolean isExternalStopDetectable(AbstractRenderer renderer) {
        // Renderers reporting isMarantz() or isCambridgeAudio() cannot detect an external stop, so
        // their preference is removed from the screen and the getter returns false.
        return !(renderer.isMarantz() || renderer.isCambridgeAudio());
    }

    public static boolean isGaplessCapable(AbstractRenderer renderer) {
        return (renderer instanceof UPnPAVRenderer || renderer instanceof FireTV);
    }

    /**
     * This screen serves the renderers the app streams to over UPnP (and Fire TV); the local
     * renderer has its own screen, Chromecast its own transcoding settings.
     */
    public static boolean hasSettings(AbstractRenderer renderer) {
        return renderer instanceof UPnPAVRenderer || renderer instanceof com.evvera.upnp.linn.LinnDS || renderer instanceof FireTV;
    }

    /**
     * Writes capability-based defaults only for keys not yet present, so user choices survive, and
     * the widgets then show the values actually used. For example, a renderer without PCM support
     * gets transcoding mode "0" stored here, although getTranscodeMode alone would default to 1.
     */
    public static void initDevicePrefs(AbstractRenderer renderer) {

        SharedPreferences.Editor editor = getPrefs().edit();

        String makeDevicePrefKey = makeDevicePrefKey(renderer, "renderer_ffmpeg_max_samplerate");
        if (!getPrefs().contains(makeDevicePrefKey)) {

            editor.putString(makeDevicePrefKey, String.valueOf(renderer.getMaxSamplerate()));
        }
        makeDevicePrefKey = makeDevicePrefKey(renderer, "renderer_ffmpeg_convert_24_bit_audio_to_16_bit");
        if (!getPrefs().contains(makeDevicePrefKey)) {

            editor.putBoolean(makeDevicePrefKey, !renderer.supports24Bit());
        }
        makeDevicePrefKey = makeDevicePrefKey(renderer, "renderer_ffmpeg_downmix_multichannel_to_stereo");
        if (!getPrefs().contains(makeDevicePrefKey)) {

            editor.putBoolean(makeDevicePrefKey, !renderer.supportsMultichannel());
        }
        makeDevicePrefKey = makeDevicePrefKey(renderer, "renderer_audio_transcoding");
        if (!getPrefs().contains(makeDevicePrefKey)) {

            editor.putString(makeDevicePrefKey, String.valueOf(renderer.supportsPCM() ? 1 : 0));
        }
        makeDevicePrefKey = makeDevicePrefKey(renderer, "supports_shoutcast");
        if (!getPrefs().contains(makeDevicePrefKey)) {

            editor.putBoolean(makeDevicePrefKey, renderer.supportsShoutcast());
        }
        makeDevicePrefKey = makeDevicePrefKey(renderer, "use_eventing");
        if (!getPrefs().contains(makeDevicePrefKey))
            editor.putBoolean(makeDevicePrefKey, renderer.isBose());
        editor.commit();
    }

    private void updateDownmixSummary() {

        Preference pref = findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_downmix_multichannel_to_stereo"));
        // A null summary clears the text when downmixing is off.
        String summary = isDownmixEnabled(renderer) ? getString(R.string.summary_ffmpeg_downmix_multichannel_to_stereo_enabled) : null;
        pref.setSummary(summary);
    }

    private void updateMaxSamplerateSummary() {
        ListPreference pref = (ListPreference) findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_max_samplerate"));

        // A positive rate puts the chosen entry into the enabled summary; 0 or below falls back to
        // the list's generic summary.
        if (getMaxSamplerate(renderer) > 0)
            pref.setSummary(getString(R.string.summary_renderer_ffmpeg_max_samplerate_enabled, pref.getEntry()));
        else
            AppUtils.updateListSummary(pref);
    }

    private void updateResamplingQualityState() {

        AppUtils.updateListSummary((ListPreference) findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_resampling_quality")));
    }

    private void updateTranscodeFormatState() {

        AppUtils.updateListSummary((ListPreference) findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_transcode_format")));
    }

    private void updatePollingIntervalSummary() {
        Preference pref = findPreference(makeDevicePrefKey(renderer, "renderer_polling_interval"));
        // The polling preference is removed for renderers other than UPnPAVRenderer, so the lookup
        // can return null.
        if (pref == null)
            return;

        pref.setSummary(String.format(getString(R.string.summary_renderer_polling_interval), getPollingIntervalMs(renderer)));
    }

    private void updateTranscodingSummary() {

        ListPreference pref = (ListPreference) findPreference(makeDevicePrefKey(renderer, "renderer_audio_transcoding"));

        // Without a usable ffmpeg the summary shows the reason and the method returns early,
        // leaving the dependent preferences untouched; onCreate has already disabled the whole
        // ffmpeg category in that case.
        if (!com.evvera.android.bubbleupnp.AppUtils.ensureFfmpegReady()) {
            pref.setSummary(getString(R.string.ffmpeg_not_supported_with_reason, com.evvera.android.bubbleupnp.AppUtils.getFfmpegErrorText()));
            return;
        }

        // Mode 0 means transcoding off; any other mode enables the six dependent preferences at
        // the end.
        boolean enabled = getTranscodeMode(renderer) != 0;

        if (enabled) {
            // Names who decodes: none when no server serves this renderer, this device when the
            // server forces transcoding, otherwise the host from the server's base URL, or unknown
            // if that URL does not parse.
            String deviceText = "";

            if (upnpService != null) {
                BubbleUPnPServer bubbleServer = upnpService.getBubbleServerForRenderer(renderer);
                if (bubbleServer == null)
                    deviceText = getString(R.string.none);
                else {
                    if (bubbleServer.isForceTranscode())
                        deviceText = getString(R.string.this_device);
                    else {
                        String host;
                        try {
                            host = new URL(bubbleServer.getBaseUrl()).getHost();
                        } catch (MalformedURLException ignored) {
                            host = getString(R.string.unknown);
                        }
                        deviceText = getString(R.string.bubbleupnp_server_with_ip, host);
                    }
                }
            }
            // Two lines: the decoding summary with the chosen entry lower-cased, then the decoding
            // device.
            pref.setSummary(String.format("%s\n%s", getString(R.string.summary_ffmpeg_audio_decoding, StringUtils.uncapitalize(pref.getEntry().toString())), getString(R.string.decoding_performed_by, deviceText)));
        } else {
            AppUtils.updateListSummary(pref);
        }

        // Runs on both branches so changing the mode enables or disables all dependent settings
        // together.
        findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_transcode_format")).setEnabled(enabled);
        findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_max_samplerate")).setEnabled(enabled);
        findPreference(makeDevicePrefKey(renderer, "replaygain")).setEnabled(enabled);
        findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_resampling_quality")).setEnabled(enabled);
        findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_downmix_multichannel_to_stereo")).setEnabled(enabled);
        findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_convert_24_bit_audio_to_16_bit")).setEnabled(enabled);
    }

    private void updateBitDepthSummary() {

        Preference pref = findPreference(makeDevicePrefKey(renderer, "renderer_ffmpeg_convert_24_bit_audio_to_16_bit"));
        String summary = isBitDepthConversionEnabled(renderer) ?
                getString(R.string.summary_ffmpeg_convert_24_bit_audio_to_16_bit_enabled) : null;
        pref.setSummary(summary);
    }

    @Override
    public void onComplete() {
        // Service state callback; the server handling this renderer may have changed, which alters
        // the decoding-device text.
        updateTranscodingSummary();
    }

    @Override
    protected void doResetPreferences() {

        // Clearing both categories and then reinitialising stores the capability-based defaults
        // again instead of leaving the keys absent.
        AppUtils.clearCategoryPreferences(ffmpegCategory);
        AppUtils.clearCategoryPreferences(upnpTweaksCategory);
        initDevicePrefs(renderer);
    }

    @Override
    protected boolean hasResetAction() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.renderer_prefs);

        // Looked up by bare key, before onServiceConnected rekeys the categories to the device;
        // the validator limits entries to 900 through 10000 ms.
        EditTextPreference pref = (EditTextPreference) findPreference("renderer_polling_interval");
        if (pref != null)
            AppUtils.bindPreferenceValidator(pref, new IntRangeValidator(900, 10000));

        Preference replayGainPref = findPreference("replaygain");
        if (replayGainPref != null)
            replayGainPref.setSummary(getString(R.string.summary_ffmpeg_replaygain, getString(R.string.now_playing)));

        ffmpegCategory = (PreferenceCategory) findPreference("ffmpeg_audio_decoding_to_pcm");
        // The whole category is disabled when ffmpeg is not ready, so updateTranscodingSummary
        // need not toggle its items then.
        ffmpegCategory.setEnabled(com.evvera.android.bubbleupnp.AppUtils.ensureFfmpegReady());

        upnpTweaksCategory = (PreferenceCategory) findPreference("upnp_tweaks");

        // Binding through the application context with flags 0 connects only to an already running
        // service; onDestroy unbinds through the same context.
        if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
            logger.severe("error binding to upnp service");
            finish();
        }

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

            // A reconnect keeps the renderer and screen set up earlier and only refreshes
            // upnpService.
            if (renderer != null)
                return;

            String deviceUDN = getIntent().getStringExtra("deviceUDN");
            renderer = upnpService.getRendererByUdn(deviceUDN);
            if (renderer == null) {
                logger.warning("cannot find renderer udn: " + deviceUDN);
                finish();
                return;
            }

            setTitle(upnpService.getRendererName(renderer));

            // Makes the service call onComplete on this activity; onServiceDisconnected and
            // onDestroy clear it again.
            upnpService.setStateCallback(RendererDevicePrefsActivity.this);

            // Gapless control stays visible but disabled on UPnPAVRenderer devices without
            // supportsSetNextPlayItem; other renderers lose the eventing, polling and gapless
            // settings entirely.
            if (renderer instanceof UPnPAVRenderer)
                findPreference("enable_gapless_control").setEnabled(renderer.supportsSetNextPlayItem());
            else{
                AppUtils.removePreferenceByKey(RendererDevicePrefsActivity.this, upnpTweaksCategory, "use_eventing");
                AppUtils.removePreferenceByKey(RendererDevicePrefsActivity.this, upnpTweaksCategory, "renderer_polling_interval");
                AppUtils.removePreferenceByKey(RendererDevicePrefsActivity.this, upnpTweaksCategory, "enable_gapless_control");
            }

            Preference pref = findPreference("supports_shoutcast");
            pref.setSummary(getString(R.string.summary_supports_shoutcast,
                    getString(renderer.supportsShoutcast() ? R.string.supported : R.string.not_supported)));

            detectExternalStopPref = findPreference("detect_external_stop");

            if (!isExternalStopDetectable(renderer)) {
                AppUtils.removePreferenceFromCategory(RendererDevicePrefsActivity.this, upnpTweaksCategory, detectExternalStopPref);
                detectExternalStopPref = null;
            }

            ListPreference ffmpegFormatPref = (ListPreference) findPreference("renderer_ffmpeg_transcode_format");

            // Positions 0 to 2 label the format list and only the labels change: a renderer whose
            // MIME types lack audio/wav shows WAV with the unsupported note, yet it stays
            // selectable.
            String[] entries = new String[]{"Auto", "LPCM", "WAV"};

            if (!renderer.getSupportedMimeType().contains("audio/l16"))
                entries[1] = String.format("%s (%s)", entries[1], getString(R.string.reported_unsupported_by_renderer));

            if (!renderer.getSupportedMimeType().contains("audio/wav"))
                entries[2] = String.format("%s (%s)", entries[2], getString(R.string.reported_unsupported_by_renderer));

            ffmpegFormatPref.setEntries(entries);

            // From here on the update methods look preferences up by makeDevicePrefKey, so the
            // bare-key lookups above must come first.
            setPreferencesDeviceKey(ffmpegCategory, renderer.getUDN());
            setPreferencesDeviceKey(upnpTweaksCategory, renderer.getUDN());
            updatePollingIntervalSummary();
            updateTranscodingSummary();
            updateTranscodeFormatState();
            updateMaxSamplerateSummary();
            updateResamplingQualityState();
            updateDownmixSummary();
            updateBitDepthSummary();
            updateGaplessPrefState();
            // Registered last so no change callback runs before the renderer and summaries are set
            // up.
            RendererDevicePrefsActivity.getPrefs().registerOnSharedPreferenceChangeListener(RendererDevicePrefsActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Stops change handling and service callbacks once the service is gone.
            RendererDevicePrefsActivity.getPrefs().unregisterOnSharedPreferenceChangeListener(RendererDevicePrefsActivity.this);
            upnpService.setStateCallback(null);
            upnpService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the callback so the service no longer calls onComplete on a destroyed activity.
        if (upnpService != null)
            upnpService.setStateCallback(null);
        AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Turning gapless control, eventing or external-stop detection on raises the same warning
        // toast; turning any of them off shows nothing.
        boolean showGaplessWarning = false;

        // Keys are matched by prefix because stored keys are the device-qualified forms from
        // makeDevicePrefKey, which must begin with the base name; the first matching branch wins.
        if (key.startsWith("renderer_polling_interval")) {
            updatePollingIntervalSummary();
            // Pushes the new interval into the live renderer, not only into the summary.
            renderer.setTimeTaskPollingIntervalMs(getPollingIntervalMs(renderer));
        } else if (key.startsWith("enable_gapless_control")) {
            showGaplessWarning = isGaplessControlEnabled(renderer);
            updateGaplessPrefState();
        } else if (key.startsWith("use_eventing") && renderer instanceof UPnPAVRenderer) {
            // Eventing changes apply only to UPnPAVRenderer, the only kind that keeps this
            // preference.
            showGaplessWarning = isEventingEnabled(renderer);
            ((UPnPAVRenderer) renderer).setAVTransportEventing(showGaplessWarning);
        } else if (key.startsWith("renderer_audio_transcoding")) {
            updateTranscodingSummary();
        } else if (key.startsWith("renderer_ffmpeg_transcode_format")) {
            updateTranscodeFormatState();
        } else if (key.startsWith("renderer_ffmpeg_max_samplerate")) {
            updateMaxSamplerateSummary();
        } else if (key.startsWith("renderer_ffmpeg_resampling_quality")) {
            updateResamplingQualityState();
        } else if (key.startsWith("renderer_ffmpeg_downmix_multichannel_to_stereo")) {
            updateDownmixSummary();
        } else if (key.startsWith("renderer_ffmpeg_convert_24_bit_audio_to_16_bit")) {
            updateBitDepthSummary();
        } else if (key.startsWith("detect_external_stop")) {
            showGaplessWarning = isDetectExternalStopEnabled(renderer);
            updateGaplessPrefState();
        }

        if (showGaplessWarning)
            BubbleUPnPBaseApplication.getInstance2().showToast(getString(R.string.enable_gapless_control_warning));
    }

    protected void updateGaplessPrefState() {
        // External-stop detection is disabled while gapless control is on; the null check covers
        // renderers whose preference was removed.
        if (detectExternalStopPref != null)
            detectExternalStopPref.setEnabled(!isGaplessControlEnabled(renderer));
    }
}
