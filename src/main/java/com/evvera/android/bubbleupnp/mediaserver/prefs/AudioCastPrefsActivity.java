/*
 * Reports whether audio cast can run and hosts its settings screen, which keeps its values in a
 * separate "xmod" preference file instead of the default one. getAudioCastStatusString runs
 * ordered checks and returns the message of the first that fails, or null when all pass;
 * isAudioCastSupported and getContentFlag rely on that null result. The screen binds to
 * AndroidUpnpService and, once connected, sets up the renderer settings entry that opens
 * AudioCastRendererPrefsActivity. The status row is refreshed on resume, pause and enable-switch
 * changes, and the change listener lives only between onResume and onPause.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.PrefsActivity;
import com.evvera.android.bubbleupnp.xmod.AudioCastConstants;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class AudioCastPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String AUDIO_CAST_ENABLE = "audio_cast_enable";
	public static final String AUDIO_CAST_STATUS = "audio_cast_status";
	private static final Logger log = Logger.getLogger(AudioCastPrefsActivity.class.getName());
	/**
	 * Status row rewritten by refreshStatus; it is assigned in onCreate, so refreshStatus must not
	 * run before that.
	 */
	Preference  _statusPref;
	
	/**
	 * Null until the bind completes and again after a disconnect.
	 */
	AndroidUpnpService _upnpService;
	private ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
			_upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

            // The filter accepts every renderer, so all known renderers are offered for
            // per-renderer settings.
            PrefsActivity.setupRendererPreference("audio_cast_renderers_settings", AudioCastPrefsActivity.this, _upnpService, AudioCastRendererPrefsActivity.class, new PrefsActivity.RendererFilter() {

                @Override
                public boolean accept(AbstractRenderer renderer) {
                    return true;
                }}
            );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _upnpService = null;
         }
    };

	/**
	 * Reads the xmod file, not the default preferences, so it sees exactly what this screen edits;
	 * a missing key means enabled.
	 */
	public static boolean getAudioCastEnable(Context context) {
		return getPreferences(context).getBoolean(AUDIO_CAST_ENABLE, true);
	}

	public static boolean getAudioCastEnableLogging(Context context) {
		return getPreferences(context).getBoolean("audio_cast_logging", false);
	}

	/**
	 * Name and mode match those onCreate gives the preference manager, so the static readers and
	 * the screen share one file. From Nougat (API 24) on, MODE_WORLD_READABLE throws a
	 * SecurityException, which is why MODE_PRIVATE is used there.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("xmod",
				AppUtils.isNougatOrLater() ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
	}

	/**
	 * Checks run in a fixed order and the first failure wins: if the xmod package is missing, the
	 * module, FIFO and enable checks are never reached. It uses the application instance, so it
	 * can be called without an activity.
	 */
	public static String getAudioCastStatusString() {
		Context context = BubbleUPnPBaseApplication.getInstance2();

		if(!BubbleUPnPBaseApplication.getInstance2().isLoggingEnabled())
			return context.getString(R.string.xposed_is_not_installed);

		if(!AppUtils.isPackageInstalled(context, "com.evvera.android.bubbleupnp.xmod"))
			return context.getString(R.string.xposed_module_is_not_installed, AppUtils.isXposedCompat() ? "EdXposed Manager" : "Xposed Installer");

		if (!isModuleLoaded())
			return context.getString(R.string.xposed_module_not_enabled_or_load_failed);

		if (!isFifoAvailable())
			return context.getString(R.string.xposed_module_initialization_failed);

		if (!getAudioCastEnable(context))
			return context.getString(R.string.disabled_in_audio_cast_settings);

		return null;
	}

	public static boolean isAudioCastSupported()
	{
		return (getAudioCastStatusString() == null);
	}

	public static int getContentFlag() {
		// Returns 4096 (bit 12) when audio cast is enabled and every status check passes, else 0.
		return (getAudioCastEnable(BubbleUPnPBaseApplication.getInstance2()) && isAudioCastSupported()) ? (1 << 12) : 0;
	}

	/**
	 * Availability is judged only by whether the FIFO file exists on disk.
	 */
	private static boolean isFifoAvailable() {		
		return AudioCastConstants.FIFO_FILE.exists();
	}
	
	private static Boolean isModuleLoaded() {
        return false;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both calls must come before addPreferencesFromResource so the inflated preferences read
        // and write the xmod file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("xmod");
        getPreferenceManager().setSharedPreferencesMode(AppUtils.isNougatOrLater() ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);

		getSupportActionBar().setTitle(R.string.audio_cast);

		addPreferencesFromResource(R.xml.audio_cast_prefs);
		_statusPref = findPreference(AUDIO_CAST_STATUS);
		// Runs before binding, so the intro dialog appears whether or not the service connects.
		showAudioCastIntroDialog();

		// Binds through the application context with no flags, so the service is not created by
		// this call; a refused bind closes the screen, because renderer setup needs the service.
		if(!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), _serviceConnection, 0)) {
			log.severe("error binding to upnp service");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds through the same application context used to bind.
		AppUtils.unbindServiceSafely(getApplicationContext(), _serviceConnection);        
    }	

    @Override
	protected void onPause() {
		log.info("onPause");
		super.onPause();
		refreshStatus();
		// Unregisters from the manager's preferences, the xmod file, matching the registration
		// made in onResume.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
		refreshStatus();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("audio_cast_logging".equals(key)) {
			// The logging change is only logged and a reboot toast is shown; nothing is applied at
			// once.
			boolean enable = sharedPreferences.getBoolean(key, false);
			log.info("logging changed: " + enable);
			AppUtils.showLongToast(this, getString(R.string.change_reboot));
		} else if (key.equals(AUDIO_CAST_ENABLE)) {
			// The enable switch is one of the status checks, so toggling it can change the status
			// row.
			refreshStatus();
		}
	}

	private void refreshStatus() {
        String audioCastStatus = getAudioCastStatusString();
		// Example: with the FIFO file missing, the title becomes "not available" and the summary
		// reads "<reason label>: <initialization failed message>"; when every check passes the
		// summary is set to null, which clears it.
		boolean statusOk = (audioCastStatus == null);
        String title = statusOk?getString(R.string.audio_cast_available):getString(R.string.audio_cast_not_available);
        String summary = null;
        if(!statusOk)
        	summary = String.format("%s: %s", getString(R.string.reason), audioCastStatus);

		_statusPref.setTitle(title);
		_statusPref.setSummary(summary);
	}

    private void showAudioCastIntroDialog() {
        // The shown flag lives in the default preferences, not the xmod file, so resetting audio
        // cast settings does not bring the dialog back.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUPnPBaseApplication.getInstance2());

        boolean isDialogShown = prefs.getBoolean("isAudioCastIntroDialogShown", false);
        if(isDialogShown)
            return;

        AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.audio_cast), getString(R.string.audio_cast_intro_text));
        builder.setPositiveButton(R.string.got_it, null);
        AppUtils.showDialog(builder);

        // The flag is saved as soon as the dialog is shown, so it won't reappear even if dismissed
        // without tapping the button; commit writes synchronously.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("isAudioCastIntroDialogShown", true);
        edit.commit();
    }
}
