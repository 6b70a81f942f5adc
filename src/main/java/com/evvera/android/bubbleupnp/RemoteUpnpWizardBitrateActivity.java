/*
 * Wizard step where the user sets streaming bitrate limits and the maximum cache size, with a
 * finish button that closes the step. A listener registered from onCreate to onDestroy refreshes
 * the summaries on any preference change. The cache size summary comes from
 * RemoteUPnPPrefs.getMaxCacheSize, so this screen and the main settings screen read the same
 * stored value.
 */
package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import org.apache.commons.io.FileUtils;

public class RemoteUpnpWizardBitrateActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.remote_upnp_wizard_bitrate_prefs;
    }

    /**
     * Uses the same summary logic as the main screen for the keys this wizard shows, but with a
     * wizard-specific cache size string: 0 shows disabled, and 2048 MB shows "2 GB".
     */
    private void updateSummaries() {

        updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_external_renderers"));
        updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_wifi_eth"));
        updateListPreferenceSummary(findPreference("remote_upnp_max_bitrate_mobile"));

            Preference pref = findPreference("remote_upnp_max_cache_size");
            if (pref != null) {
                long maxCacheSize = RemoteUPnPPrefs.getMaxCacheSize(this);
                pref.setSummary(String.format(getString(R.string.max_cache_size_wizard_summary), maxCacheSize == 0 ? getString(R.string.disabled) : FileUtils.byteCountToDisplaySize(maxCacheSize)));
            }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.setup_wizard);

        addPreferencesFromResource(R.xml.remote_upnp_wizard_bitrate_prefs);

        ((ListView) findViewById(android.R.id.list)).setCacheColorHint(0);

        ((TextView) findViewById(R.id.remote_upnp_wizard_bitrate)).setText(Html.fromHtml(getString(R.string.remote_upnp_wizard_bitrate, getString(R.string.settings), getString(R.string.internet_access_with_bubbleupnp_server))));

        // Registered in onCreate and removed in onDestroy, unlike the main screen's onResume and
        // onPause, so summaries keep updating while the activity is stopped.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        EditTextPreference maxCacheSizePref = (EditTextPreference) findPreference("remote_upnp_max_cache_size");
        if (maxCacheSizePref != null) {
            // The validator is bound only when the XML has this preference; it accepts 0 to
            // Integer.MAX_VALUE megabytes.
            AppUtils.bindPreferenceValidator(maxCacheSizePref, new IntRangeValidator(0, Integer.MAX_VALUE));
        }

        updateSummaries();

        Preference maxBitrateMobilePref = findPreference("remote_upnp_max_bitrate_mobile");

        maxBitrateMobilePref.setEnabled(true);

        if (!maxBitrateMobilePref.isEnabled()) {
            maxBitrateMobilePref.setSummary(R.string.not_available);
        }

        ((Button) findViewById(R.id.finish)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Same as the main screen's helper: preferences that are not list preferences, and disabled
     * ones, keep their current summary.
     */
    void updateListPreferenceSummary(Preference preference) {
        if (!(preference instanceof ListPreference)) {
            return;
        }

        if (!preference.isEnabled()) {
            return;
        }

        ListPreference listPreference = (ListPreference) preference;
        listPreference.setSummary(listPreference.getEntry());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key causes a full refresh, even keys this step does not show.
        updateSummaries();
    }
}
