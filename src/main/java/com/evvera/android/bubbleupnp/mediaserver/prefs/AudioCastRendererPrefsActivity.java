/*
 * Edits audio cast settings for one renderer, picked by the "deviceUDN" intent extra, and offers
 * static readers that fetch those settings per renderer. Keys come from makeDevicePrefKey,
 * combining a base name with the renderer, so each renderer keeps its own values. onCreate
 * inflates the layout and binds validators, then the service connection looks up the renderer,
 * relabels unsupported formats, switches the category to that renderer's keys and fills in the
 * summaries. Afterwards a change listener, active between onResume and onPause, refreshes the
 * summary of whichever setting changed.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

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

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.evvera.upnp.common.AbstractRenderer;
import com.real1.bebin2tv.R;

import java.util.Locale;
import java.util.logging.Logger;

public class AudioCastRendererPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger log = Logger.getLogger(AudioCastRendererPrefsActivity.class.getName());

	public static int getBufferLength(String rendererUDN) {
		// Stored as a string because it is edited as text; a missing value gives 1000, and the
		// validator limits edits to 1000 through 10000.
		String length = getPrefs().getString(makeDevicePrefKey(rendererUDN, "audio_cast_buffer_length"), null);
		if(length == null)
			return 1000;

		return Integer.parseInt(length);
	}

	public static int getFormat(AbstractRenderer renderer) {
		// A missing value falls back to the string "0", which parses to 0.
		String format = getPrefs().getString(makeDevicePrefKey(renderer, "audio_cast_format"), String.valueOf(0));
		return Integer.parseInt(format);
	}

	public static int getNoAudioDuration(String rendererUDN) {
		// A missing value gives 5; edits are limited to 0 through 1440, and 0 is shown as
		// "Disabled" in the summary.
		String duration = getPrefs().getString(makeDevicePrefKey(rendererUDN, "audio_cast_no_audio_duration"), null);
		if(duration == null)
			return 5;

		return Integer.parseInt(duration);
	}

	/**
	 * The "root" category whose keys are switched to the renderer and which the reset action
	 * clears.
	 */
	PreferenceCategory  category;
    /**
     * Null until the service connection finds the renderer; the summary refreshers dereference it,
     * so they must only run after that.
     */
    AbstractRenderer renderer;
	
	AndroidUpnpService upnpService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
			upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

			// On a reconnect the renderer is already known, so the lookup, relabelling and
			// re-keying are not repeated.
			if(renderer != null)
				return;

            String udn = getIntent().getStringExtra("deviceUDN");

			renderer = upnpService.getRendererByUdn(udn);
			if(renderer == null) {
				log.warning("cannot find renderer udn: " + udn);
				finish();
				return;
			}

			setTitle(upnpService.getRendererName(renderer));

			// update formats to show "unsupported" for unsupported formats

            ListPreference formatPref = (ListPreference)findPreference("audio_cast_format");
            // Entry order is Auto, LPCM, WAV; LPCM is checked against "audio/l16" and WAV against
            // "audio/wav". Example: a renderer listing only audio/wav shows "LPCM (<unsupported
            // text>)" and plain "WAV". Only the labels change, not the values.
            String[] entries = new String[3];
            entries[0] = "Auto";
            entries[1] = "LPCM";
            if(!renderer.getSupportedMimeType().contains("audio/l16"))
                entries[1] = String.format("%s (%s)", entries[1], getString(R.string.reported_unsupported_by_renderer));

            entries[2] = "WAV";
            if(!renderer.getSupportedMimeType().contains("audio/wav"))
                entries[2] = String.format("%s (%s)", entries[2], getString(R.string.reported_unsupported_by_renderer));

            formatPref.setEntries(entries);

			// Must run before the refresh calls, which find preferences by device key.
			setPreferencesDeviceKey(category, renderer.getUDN());

			refreshFormatSummary();
			refreshBufferLengthSummary();
			refreshNoAudioDurationSummary();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpService = null;
         }
    };
    
	@Override
	protected boolean hasResetAction() {
		return true;
	}

	@Override
	protected void doResetPreferences() {
		// Reset clears only the preferences in this category.
		AppUtils.clearCategoryPreferences(category);
	}

	private void refreshFormatSummary() {
		ListPreference pref = (ListPreference)findPreference(makeDevicePrefKey(renderer, "audio_cast_format"));
		// If no preference matches the device key the summary is left alone.
		if(pref == null)
			return;
		pref.setSummary(String.format(getString(R.string.audio_cast_format_summary), pref.getEntry()));
	}

	private void refreshBufferLengthSummary() {
		Preference pref = findPreference(makeDevicePrefKey(renderer, "audio_cast_buffer_length"));
		if(pref == null)
			return;
		pref.setSummary(String.format(Locale.US, getString(R.string.audio_cast_buffer_length_summary), getBufferLength(renderer.getUDN()), 1000));
	}

	private void refreshNoAudioDurationSummary() {
		Preference pref = findPreference(makeDevicePrefKey(renderer, "audio_cast_no_audio_duration"));
		if(pref == null)
			return;
		int duration = getNoAudioDuration(renderer.getUDN());
		// A duration of 0 is shown as "Disabled"; any other value, e.g. 30, is shown as the
		// number.
		pref.setSummary(String.format(Locale.US, getString(R.string.audio_cast_no_audio_duration_summary), (duration == 0)?"Disabled":duration));
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.audio_cast_renderer_prefs);

		// Validators are bound to the preferences found by base key before the category is
		// switched to device keys.
		AppUtils.bindPreferenceValidator((EditTextPreference)findPreference("audio_cast_buffer_length"), new IntRangeValidator(1000, 10000));
		AppUtils.bindPreferenceValidator((EditTextPreference)findPreference("audio_cast_no_audio_duration"), new IntRangeValidator(0, 1440));

		
		category = (PreferenceCategory) findPreference("root");
		
		// If the bind is refused the screen closes, since nothing can be shown without a renderer.
		if(!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
			log.severe("error binding to upnp service");
			finish();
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
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Matching by prefix lets any key that begins with the base name, not only the exact name,
		// refresh its summary.
		if(key.startsWith("audio_cast_buffer_length")) {
			refreshBufferLengthSummary();
		} else if(key.startsWith("audio_cast_no_audio_duration")) {
			refreshNoAudioDurationSummary();
		} else if(key.startsWith("audio_cast_format")) {
			refreshFormatSummary();
		}
	}
}
