/*
 * Configures one app widget's background color, background alpha and volume step, with the widget
 * layout supplied by each subclass. The preference screen edits unsuffixed base keys, which are
 * the keys that widget id 0 maps to in getWidgetPrefKey. On OK, saveAndFinish copies those values
 * into keys suffixed with the widget id, requests a widget update and returns the id as the
 * result, and the static getters read those per-widget keys with fixed defaults. The color is held
 * in a field until OK, while alpha and volume step are written by the preference framework as soon
 * as they are edited, and a listener active between onResume and onPause refreshes their
 * summaries.
 */
package com.evvera.android.bubbleupnp;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import java.util.Locale;

public abstract class WidgetConfigActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static String backgroundAlphaKey = "widget_background_alpha";
    private static String backgroundColorKey = "widget_background_color";
    private static String layoutIdKey = "widget_layout_id";
    private static String volumeStepKey = "widget_volume_step";
    int appWidgetId = 0;
    /**
     * Current color choice; the picker's OK updates it, and it is persisted only in saveAndFinish.
     */
    int backgroundColor = -16777216;

    public static int getBackgroundAlpha(Context context, int appWidgetId) {
        // Stored as a string because EditTextPreference saves text; a missing key defaults to 64,
        // and a non-numeric value makes parseInt throw.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(getWidgetPrefKey(backgroundAlphaKey, appWidgetId), String.valueOf(64)));
    }

    public static int getBackgroundColor(Context context, int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getWidgetPrefKey(backgroundColorKey, appWidgetId), -16777216);
    }

    public static int getDefaultVolumeStep() {
        // Legacy devices get a default step of 1 with a cap of 5, others a default of 5 with a cap
        // of 20; the cap bounds the validator in onCreate.
        return BubbleUpnpApp.getInstance2().isLegacyAndroid() ? 1 : 5;
    }

    public static int getMaxVolumeStep() {
        return BubbleUpnpApp.getInstance2().isLegacyAndroid() ? 5 : 20;
    }

    public static int getVolumeStep(Context context, int appWidgetId) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(getWidgetPrefKey(volumeStepKey, appWidgetId), String.valueOf(getDefaultVolumeStep())));
    }

    public static int getSavedLayoutId(Context context, int appWidgetId) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(getWidgetPrefKey(layoutIdKey, appWidgetId), 0);
    }

    public static boolean isStandardLayout(int savedLayoutId) {
        // Any id other than the appwidget41 layout counts as standard, including 0 for a widget
        // with no saved layout.
        return savedLayoutId != R.layout.appwidget41;
    }

    // category 2 is the keyguard (lock screen) widget category
    @SuppressLint({"NewApi"})
    public static boolean isLockScreenWidget(int appWidgetId) {
        // The version check comes first so the options call runs only on releases that pass it; a
        // missing category reads as -1, which never matches 2.
        return AppUtils.isJellyBeanMr1OrLater() && AppWidgetManager.getInstance(BubbleUpnpApp.getInstance2()) != null && AppWidgetManager.getInstance(BubbleUpnpApp.getInstance2()).getAppWidgetOptions(appWidgetId).getInt("appWidgetCategory", -1) == 2;
    }

    protected abstract int getWidgetLayoutId();

    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the theme applies to the views created from
        // then on.
        setTheme(R.style.AppThemeDark_Custom);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.widget_prefs);
        setContentView(R.layout.widget_prefs);
        EditTextPreference widgetVolumeStepEditTextPref = (EditTextPreference) findPreference(volumeStepKey);
        // Volume step accepts 0 up to the cap; 0 is shown as disabled in its summary.
        AppUtils.bindPreferenceValidator(widgetVolumeStepEditTextPref, new IntRangeValidator(0, getMaxVolumeStep()));
        EditTextPreference widgetAlphaEditTextPref = (EditTextPreference) findPreference(backgroundAlphaKey);
        widgetAlphaEditTextPref.setEnabled(true);
        AppUtils.bindPreferenceValidator(widgetAlphaEditTextPref, new IntRangeValidator(0, 255));
        // Starts from the unsuffixed color key, which saveAndFinish also writes, so the color last
        // saved for any widget is offered first.
        this.backgroundColor = PreferenceManager.getDefaultSharedPreferences(this).getInt(backgroundColorKey, -16777216);
        Preference colorPref = findPreference(backgroundColorKey);
        colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                return WidgetConfigActivity.this.onBackgroundColorClicked(preference);
            }
        });
        colorPref.setEnabled(true);
        updateVolumeStepSummary();
        updateAlphaSummary();
        // Sets result code 0 up front, so leaving by back or Cancel reports it; saveAndFinish
        // replaces it with -1 and the widget id.
        setResult(0);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without this extra, appWidgetId stays 0 and OK just closes the screen without
            // saving.
            this.appWidgetId = extras.getInt("appWidgetId", 0);
        }
        ((Button) findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WidgetConfigActivity.this.onOkClicked(v);
            }
        });
        ((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WidgetConfigActivity.this.finish();
            }
        });
    }

    private boolean onBackgroundColorClicked(Preference preference) {
        showColorPicker();
        return true;
    }

    private void onOkClicked(View v) {
        saveAndFinish();
    }

    private static String getWidgetPrefKey(String prefBaseKey, int appWidgetId) {
        if (appWidgetId == 0) {
            return prefBaseKey;
        }
        // E.g. base "widget_volume_step" with id 42 gives "widget_volume_step42"; Locale.US keeps
        // the digits ASCII.
        return String.format(Locale.US, "%s%d", new Object[]{prefBaseKey, Integer.valueOf(appWidgetId)});
    }

    @SuppressLint({"NewApi"})
    private void saveAndFinish() {
        if (this.appWidgetId == 0) {
            finish();
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(getWidgetPrefKey(layoutIdKey, this.appWidgetId), getWidgetLayoutId());
        // The color also goes to the base key, which onCreate reads the next time the screen
        // opens.
        editor.putInt(backgroundColorKey, this.backgroundColor);
        editor.putInt(getWidgetPrefKey(backgroundColorKey, this.appWidgetId), this.backgroundColor);
        // Alpha and volume step are read from the base keys the screen edited (id 0) and copied to
        // this widget's keys.
        editor.putString(getWidgetPrefKey(backgroundAlphaKey, this.appWidgetId), String.valueOf(getBackgroundAlpha(this, 0)));
        editor.putString(getWidgetPrefKey(volumeStepKey, this.appWidgetId), String.valueOf(getVolumeStep(this, 0)));
        // commit writes synchronously, before the widget update is requested.
        editor.commit();
        AndroidUpnpService.updateWidget(this, this.appWidgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra("appWidgetId", this.appWidgetId);
        setResult(-1, resultValue);
        if (AppUtils.isJellyBeanMr1OrLater()) {
            // For a lock-screen widget the activity stays open behind a notice and finishes only
            // from the dialog's button; if AndroidUpnpService.isFlagEnabled, a
            // disable-remote-client-control intent is also sent to that service as a foreground
            // start.
            if (AppWidgetManager.getInstance(this).getAppWidgetOptions(this.appWidgetId).getInt("appWidgetCategory", -1) == 2) {
                AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(this, getString(R.string.lock_screen_widget_conflict, new Object[]{getString(R.string.app_name)}));
                builder.setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        WidgetConfigActivity.this.finish();
                    }
                });
                AppUtils.showDialog(builder);
                if (AndroidUpnpService.isFlagEnabled()) {
                    Intent stopIntent = new Intent("ACTION_DISABLE_REMOTE_CLIENT_CONTROL");
                    stopIntent.setClass(this, AndroidUpnpService.class);
                    ContextCompat.startForegroundService(this, stopIntent);
                }
                return;
            }
        }
        finish();
    }

    private void updateAlphaSummary() {
        EditTextPreference alphaPreference = (EditTextPreference) findPreference(backgroundAlphaKey);
        int alpha = getBackgroundAlpha(this, 0);
        alphaPreference.setSummary(String.format(getString(R.string.summary_widget_background_alpha), new Object[]{Integer.valueOf(alpha)}));
    }

    private void updateVolumeStepSummary() {
        EditTextPreference volumeStepPreference = (EditTextPreference) findPreference(volumeStepKey);
        int volumeStep = getVolumeStep(this, 0);
        // A step of 0 shows the disabled text instead of a number.
        volumeStepPreference.setSummary(String.format(getString(R.string.summary_widget_volume_step), new Object[]{volumeStep > 0 ? Integer.valueOf(volumeStep) : getString(R.string.disabled)}));
    }

    protected void onPause() {
        super.onPause();
        // The listener is registered only while the activity is resumed, so preference changes
        // made while it is paused do not update the summaries.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the base keys match, so the suffixed writes from saveAndFinish do not trigger a
        // refresh.
        if (key.equals(volumeStepKey)) {
            updateVolumeStepSummary();
        } else if (key.equals(backgroundAlphaKey)) {
            updateAlphaSummary();
        }
    }

    private void showColorPicker() {
        // Only onOk changes the color; live changes and cancel are ignored, and nothing is saved
        // until OK is pressed on the screen.
        new yuku.ambilwarna.AmbilWarnaDialog(this, this.backgroundColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onColorChanged(int color) {
            }

            public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                WidgetConfigActivity.this.backgroundColor = color;
            }

            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
            }
        }).show();
    }
}
