/*
 * Reads and writes the app's control settings in the default shared preferences, and shows them as
 * an editable preference screen. Static getters and setters let other code read or change single
 * settings. Each getter falls back to a built-in default when its key is absent, and list values
 * stored as strings are parsed into ints. The activity builds its screen from a preference
 * resource in onCreate, removing or disabling entries the device or build cannot use. It refreshes
 * summaries and registers itself as a change listener in onResume, and unregisters in onPause;
 * while registered, each change updates the matching summary or applies its side effect at once.
 */
package com.evvera.android.bubbleupnp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.scrobble.Scrobbler;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BaseApplication;
import com.evvera.android.utils.IntRangeValidator;
import com.real1.bebin2tv.R;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import app.permission.PermissionResult;
import app.permission.PermissionRequest;
import app.permission.listener.AcceptedListener;

public class ControlPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger log = Logger.getLogger(ControlPrefsActivity.class.getName());

	/**
	 * Process-wide override checked first by isBatterySavingMode; null means no override, so the
	 * platform and stored preferences decide. It is static, so a value set through
	 * setBatterySavingOverride outlives this activity.
	 */
	private static Boolean batterySavingOverride;

	/**
	 * Maps the stored scrobble_method string to the int code handed to callers and to Scrobbler;
	 * "off" maps to 0, which the rest of this class treats as scrobbling disabled.
	 */
	private static HashMap<String, Integer> scrobbleMethods = new HashMap<String, Integer>();
	static {
		scrobbleMethods.put("off", 0);
		scrobbleMethods.put("simple_lastfm", 2);
		scrobbleMethods.put("lastfm", 3);
	}

	/**
	 * Looks up the stored string, defaulting to "off". An unknown string is removed from the
	 * preferences so later reads see the default, and 0 is returned; for example "lastfm" yields 3
	 * and "xyz" yields 0 after removal.
	 */
	public static int getScrobbleMethod() {
		String val = getPrefs().getString("scrobble_method", "off");
		Integer n = scrobbleMethods.get(val);
		if (n == null) {
			getPrefs().edit().remove("scrobble_method").commit();
			return 0;
		}
		return n;
	}

	private static boolean isSendAnalyticsEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("send_analytics", true);
	}

	public static boolean isSendCrashReportsEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean("send_crash_reports", true);
	}

	public static boolean isLocalRendererStartOnBoot(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("local_renderer_start_on_boot", false);
	}

	/**
	 * List preferences keep their values as strings, so this and the other list getters parse with
	 * Integer.parseInt, which throws NumberFormatException on a non-numeric stored value.
	 */
	public static int getStartupPageIndex(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("startup_page_index", "0"));
	}

	public static boolean isVolumeKeysEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("volume_keys", true);
	}

	public static int getViewOnImdbOption(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("view_on_imdb", String.valueOf(1)));
	}

	/**
	 * The default is WidgetConfigActivity's default step turned into a string, so it parses the
	 * same way as a stored value.
	 */
	public static int getNotificationVolumeStep(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("notification_volume_step", String.valueOf(WidgetConfigActivity.getDefaultVolumeStep())));
	}

	/**
	 * Resolution order: a non-null override wins, then legacy Android is always in battery saving,
	 * then the stored flag applies. The stored flag is forced off while the media server's remote
	 * browsing is enabled; for example, flag true with remote browsing on returns false.
	 */
	public static boolean isBatterySavingMode() {
		if (batterySavingOverride != null) {
			log.info("isBatterySavingMode: override: " + batterySavingOverride);
			return batterySavingOverride;
		}

		if(BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
			return true;
		}

		boolean isEnabled = getPrefs().getBoolean("battery_saving_mode", false);

		if(isEnabled && MediaServerPrefsActivity.isRemoteBrowsingEnabled(BubbleUpnpApp.getInstance2())) {
			log.info("isBatterySavingMode: force disabled because local media server remote browsing is enabled");
			return false;
		}
		return isEnabled;
	}

	/**
	 * Fling needs both a non-legacy Android and the fling_support flag, whose default is true.
	 */
	static boolean shouldEnableFling() {
		return !BubbleUpnpApp.getInstance2().isLegacyAndroid() && isFlingSupportEnabled(BubbleUpnpApp.getInstance2());
	}

	/**
	 * Support is first denied for Android Q or later on Xiaomi or Redmi hardware, for any device
	 * with the com.miui.home package, and for Android Pie or later on HTC. On Q or later, a
	 * still-supported device also has its installed apps scanned, and support ends at the first
	 * package name starting with "com.miui.". Any Throwable from the scan keeps whatever value was
	 * reached before it.
	 */
	public static boolean isExitButtonSupported() {
		boolean isExitButtonSupported = !((AppUtils.isQOrLater() && (AppUtils.isXiaomiDevice() || AppUtils.isRedmiDevice())) ||
				AppUtils.isPackageInstalled(BubbleUpnpApp.getInstance2(), "com.miui.home") ||
				(AppUtils.isPieOrLater() && AppUtils.isHtcDevice()));

		if(isExitButtonSupported && AppUtils.isQOrLater()) {
			try {
				for (ApplicationInfo applicationInfo : BubbleUpnpApp.getInstance2().getPackageManager().getInstalledApplications(0)) {
					if(applicationInfo == null)
						continue;
					if(applicationInfo.packageName != null && applicationInfo.packageName.startsWith("com.miui.")) {
						log.info("MIUI found");
						isExitButtonSupported = false;
						break;
					}
				}
			} catch(Throwable e) {
			}
		}
		return isExitButtonSupported;
	}

	/**
	 * Assumes intent_enqueue_mode exists in the loaded screen; the selected entry is formatted
	 * into the summary template.
	 */
	private void updateIntentEnqueueModeSummary() {
		ListPreference lp = (ListPreference) findPreference("intent_enqueue_mode");
		lp.setSummary(String.format(getString(R.string.sharing_handling_summary), lp.getEntry()));
	}

	private void updateKillOnInactivitySummary() {
		ListPreference lp = (ListPreference) findPreference("kill_on_inactivity");		
		if (lp != null)
			lp.setSummary(String.format(getString(R.string.kill_on_inactivity_summary), lp.getEntry()));
	}

	private void updateRemovalFromRecentAppsSummary() {
		ListPreference lp = (ListPreference) findPreference("removal_from_recent_apps");
		if (lp == null)
			return;

		// The summary template takes the selected entry and the app name as its two arguments.
		lp.setSummary(getString(R.string.removal_from_recent_apps_summary, lp.getEntry(), getString(R.string.app_name)));
	}

	/**
	 * The summary shows the duration as getResumePlaybackDurationSeconds parses it from the stored
	 * string.
	 */
	private void updateResumePlaybackDurationSummary() {
		EditTextPreference etp = (EditTextPreference) findPreference("resume_playback_for_duration");

		if (etp != null)
			etp.setSummary(getString(R.string.summary_resume_playback_for_duration, getResumePlaybackDurationSeconds(this)));
	}

	/**
	 * The summary embeds the duration too, so onSharedPreferenceChanged refreshes it when
	 * resume_playback_for_duration changes as well as when resume_playback does.
	 */
	private void updateResumePlaybackSummary() {
		ListPreference lp = (ListPreference) findPreference("resume_playback");
		if (lp == null)
			return;

		lp.setSummary(getString(R.string.summary_resume_playback, lp.getEntry(), getResumePlaybackDurationSeconds(this)));

	}

	private void updateViewOnImdbSummary() {
		ListPreference lp = (ListPreference) findPreference("view_on_imdb");

		if (lp == null)
			return;
		
		lp.setSummary(lp.getEntry());
	}

	public static void setConfirmExitApp(boolean value) {
		getPrefs().edit().putBoolean("confirm_exit_app", value).commit();
	}

	/**
	 * Writes into the caller's editor without committing, so the caller must commit or apply. The
	 * exit button flag is seeded with whether this device supports the button.
	 */
	public static void putInactivityPrefs(Context context, SharedPreferences.Editor editor) {
		editor.putString("kill_on_inactivity", getDefaultKillOnInactivity(context));
		editor.putBoolean("notification_exit_button", isExitButtonSupported());
	}

	public static void setFlingSupport(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fling_support", value).commit();
	}

	public static void setIntentEnqueueMode(Context context, int mode) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("intent_enqueue_mode", String.valueOf(mode));
		editor.commit();
	}

	/**
	 * Passing null clears the override and restores the normal checks in isBatterySavingMode.
	 */
	public static void setBatterySavingOverride(Boolean batterySavingMode) {
		ControlPrefsActivity.batterySavingOverride = batterySavingMode;
	}

	/**
	 * Writes "off", which getScrobbleMethod maps to 0.
	 */
	public static void resetScrobbleMethod(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("scrobble_method", "off");
		editor.commit();
	}

	public static void setLocalRendererStartOnBoot(Context context, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("local_renderer_start_on_boot", value);
		editor.commit();
	}

	private void updateNotificationVolumeStepSummary() {
		EditTextPreference etp = (EditTextPreference) findPreference("notification_volume_step");

		if (etp != null) {
			// A step of 0 is shown with the "disabled" text instead of a number; the range
			// validator bound in onCreate accepts 0 as its lower bound.
			int maxVolumeStep = getNotificationVolumeStep(this);
			etp.setSummary(String.format(getString(R.string.summary_volume_step),
					(maxVolumeStep > 0) ? maxVolumeStep : getString(R.string.disabled),
					getString(R.string.now_playing)));
		}
	}


	/**
	 * True only on Marshmallow or later with a telephony service present and the telephony feature
	 * declared.
	 */
	public static boolean hasTelephony(Context context) {
		return (AppUtils.isMarshmallowOrLater() && context.getSystemService(TELEPHONY_SERVICE) != null &&
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
	}

	/**
	 * Requests READ_PHONE_STATE with an explanation; a grant needs no further action.
	 */
	public static void requestPhoneStatePermission(final Activity activity) {
		PermissionRequest permissionRequest = com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(activity, Manifest.permission.READ_PHONE_STATE, R.string.read_phone_state_perm_explain);
		permissionRequest.addGroupListener(new app.permission.listener.GroupListener() {
			                    @Override
			                    public void onGranted(PermissionRequest permissionRequest, List<String> list) { }

			                    @Override
			                    public void onDenied(PermissionRequest permissionRequest, List<String> deniedList, List<String> list) {
								    // On denial the mute-on-call flag is cleared, and if the
								    // caller is this screen it finishes and restarts with the same
								    // intent, so the preference list is rebuilt from the cleared
								    // value.
								    disableMuteOnPhoneCall(BubbleUpnpApp.getInstance2());
								    if (activity instanceof ControlPrefsActivity) {
									    activity.finish();
									    activity.startActivity(activity.getIntent());
								    }
			                    }
		                    });

		permissionRequest.request();
	}

	public static void disableMuteOnPhoneCall(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("mute_on_phone_call", false).commit();
	}

	/**
	 * On Android R or later without write storage permission, it requests the permission, returns,
	 * and runs again once the request is accepted.
	 */
	private void showLogToFileStatus() {
		if(AppUtils.isROrLater() && !com.evvera.android.bubbleupnp.AppUtils.hasWriteStoragePermission()) {
			PermissionRequest permissionRequest = com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.required_to_write_the_log_file));

			permissionRequest.addAcceptedListener(new AcceptedListener() {
				@Override
				public void onAccepted(PermissionResult result) {
					showLogToFileStatus();
				}
			});
			permissionRequest.request();
			return;
		}

		boolean enabled = isLogToFileEnabled(this);

		// Reinitialises the log file according to the stored flag; a dialog follows only when
		// logging is on.
		boolean status = ((BaseApplication) getApplication()).initLogFile(enabled);
		if (enabled) {
			String title = null;
			if (status) {
				title = getString(R.string.log_to_file_enabled) + " " + ((BaseApplication) getApplication()).getLogFilePath();
			} else {
				title = getString(R.string.log_to_file_not_enabled);
				// Initialisation failed, so the checkbox is unchecked; this stores false, so a
				// repeat of this callback finds logging off and shows no second dialog.
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("log_to_file");
				if (checkBoxPreference != null)
					checkBoxPreference.setChecked(false);
			}

			AlertDialog.Builder adb = AppUtils.createTextDialogBuilder(this, title);

			adb.setCancelable(false);
			adb.setPositiveButton(android.R.string.ok, null);
			AppUtils.showDialog(adb);
		}
	}

	public static boolean isConfirmExitApp() {
		return getPrefs().getBoolean("confirm_exit_app", true);
	}

	public static boolean isDirectShareEnabled(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default is on except on legacy Android.
		return prefs.getBoolean("direct_share", !BubbleUpnpApp.getInstance2().isLegacyAndroid());
	}

	public static boolean isIcsLockscreenEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_ics_lockscreen", true);
	}

	public static boolean isLogToFileEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("log_to_file", false);
	}

	public static boolean isMediaKeysEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_media_keys", true);
	}

	public static boolean isRemoteControlClientEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_remote_control_client", true);
	}

	public static boolean isXiialiveControlEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enable_xiialive_control", false);
	}

	public static boolean isFlingSupportEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("fling_support", true);
	}

	public static boolean isGoogleCastGuestSupportEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("google_cast_guest_support", false);
	}
	
	public static boolean isGoogleCastStandaloneSupportEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("google_cast_standalone_support", false);
	}

	public static boolean isGoogleCastVpnSupportEnabled() {
		return getPrefs().getBoolean("google_cast_vpn_support", false);
	}

	public static int getIntentEnqueueMode(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("intent_enqueue_mode", String.valueOf(2)));
	}

	public static int getKillOnInactivity(Context context) {
		// Legacy Android always returns 0, whatever is stored; otherwise the default is the string
		// from getDefaultKillOnInactivity.
		if(BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
			return 0;
		}

		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("kill_on_inactivity", getDefaultKillOnInactivity(context)));
	}

	private static String getDefaultKillOnInactivity(Context context) {
		return "15";
	}

	public static boolean isMuteOnPhoneCallEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mute_on_phone_call", false);
	}

	public static boolean isNotificationExitButtonEnabled(Context ctx) {
		// Unsupported devices always get false; on supported ones the stored flag defaults to
		// true.
		if(!isExitButtonSupported()) {
			return false;
		}

		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("notification_exit_button", isExitButtonSupported());
	}

	public static boolean isPauseDoesStopEnabled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pause_does_stop", false);
	}

	public static int getRemovalFromRecentAppsMode() {
		return Integer.parseInt(getPrefs().getString("removal_from_recent_apps", String.valueOf(2)));
	}

	public static boolean isRestoreRendererOnStartup(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("restore_renderer_on_startup", true);
	}

	public static int getResumePlaybackMode(Context context) {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("resume_playback", String.valueOf(2)));
	}

	/**
	 * Defaults to "15"; the validator bound in onCreate keeps edited values within 0 to 200.
	 */
	public static int getResumePlaybackDurationSeconds(Context context) {
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("resume_playback_for_duration", "15");
		return Integer.parseInt(s);
	}

	/**
	 * Shows the selected entry itself as the summary.
	 */
	void updateScrobbleMethodSummary() {
		ListPreference lp = (ListPreference) findPreference("scrobble_method");
		if (lp == null)
			return;
		lp.setSummary(lp.getEntry().toString());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.control);

		// Called before the XML is loaded so that an unknown stored scrobble method is already
		// removed when the list preference reads its value.
		getScrobbleMethod();
		addPreferencesFromResource(R.xml.control_prefs);

		Preference pref = findPreference("mute_on_phone_call");

		if(pref != null) {
			// Without telephony the entry is disabled and greyed out through setShouldDisableView.
			boolean hasTelephony = hasTelephony(this);
			pref.setEnabled(hasTelephony);
			pref.setShouldDisableView(!hasTelephony);

			// If the feature is declared, the summary points to the Android version requirement;
			// otherwise it reports that telephony is missing.
			if(!hasTelephony) {
				pref.setSummary(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ?
						R.string.requires_android_marshmallow : R.string.no_telephony_available);
			}
		}

		pref = findPreference("enable_ics_lockscreen");
		// The volume step edit box only accepts integers from 0 to the widget's maximum step.
		EditTextPreference etp = (EditTextPreference) findPreference("notification_volume_step");
		if(etp != null) {
			pref.setEnabled(true);
			AppUtils.bindPreferenceValidator(etp, new IntRangeValidator(0, WidgetConfigActivity.getMaxVolumeStep()));
		}

		etp = (EditTextPreference) findPreference("resume_playback_for_duration");
		if(etp != null) {
			AppUtils.bindPreferenceValidator(etp, new IntRangeValidator(0, 200));
		}

		pref = findPreference("local_renderer_start_on_boot");
		if(pref != null) {
			pref.setSummary(getString(R.string.summary_start_on_boot));
		}

		// The assignment inside the condition only runs before Marshmallow, where direct share is
		// shown but disabled.
		if(!AppUtils.isMarshmallowOrLater() && (pref = findPreference("direct_share")) != null) {
			pref.setEnabled(false);
		}

		// These removals take out entries the platform or build cannot use: the remote control
		// client before Lollipop, the guest cast option when ChromecastRenderer is unsupported,
		// the standalone cast option in non-debuggable builds, and the exit button where
		// isExitButtonSupported is false.
		if(!AppUtils.isLollipopOrLater()) {
			AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("control"), "enable_remote_control_client");
		}

		if(!ChromecastRenderer.isSupported()) {
			AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("device_support"), "google_cast_guest_support");
		}

		if(!AppUtils.isDebuggable(this)) {
			AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("device_support"), "google_cast_standalone_support");
		}

		if(!isExitButtonSupported()) {
			AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("notification"), "notification_exit_button");
		}

		pref = findPreference("send_crash_reports");
		if(pref != null) {
			pref.setSummary(getString(R.string.summary_send_crash_reports,
					com.evvera.android.bubbleupnp.AppUtils.buildBreadcrumb(false, getString(R.string.about_help), getString(R.string.privacy_policy))));
		}

		PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("share_to");
		if(preferenceCategory != null) {
			preferenceCategory.setTitle(getString(R.string.share_to, getString(R.string.app_name)));
		}

		pref = findPreference("enable_xiialive_control");
		pref.setSummary(getString(R.string.summary_xiialive_control,
				com.evvera.android.bubbleupnp.AppUtils.buildBreadcrumb(false, getString(R.string.about_help), getString(R.string.tips))));
	}

	/**
	 * Unregistering here stops changes made elsewhere from updating summaries or opening dialogs
	 * while this screen is not in front.
	 */
	@Override
	protected void onPause() {
		log.info("onPause");
		
		super.onPause();		
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Values may have changed while paused, so every summary is recomputed before the listener is
	 * registered again.
	 */
	@Override
	public void onResume() {
		log.info("onResume");

		super.onResume();
		
		AppUtils.updateListSummary(findPreference("startup_page_index"));
		updateIntentEnqueueModeSummary();
		updateViewOnImdbSummary();
		updateResumePlaybackSummary();
		updateRemovalFromRecentAppsSummary();
		updateResumePlaybackDurationSummary();
		updateKillOnInactivitySummary();
		updateNotificationVolumeStepSummary();
		updateScrobbleMethodSummary();
		// Start-on-boot can only be toggled when the app allows fallback.
		Preference pref = findPreference("local_renderer_start_on_boot");
		if(pref != null) {
			pref.setEnabled(BubbleUpnpApp.getInstance2().isFallbackAllowed());
		}

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Runs only between onResume and onPause. It dispatches on the changed key, refreshing the
	 * matching summary or applying the change at once.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			case "log_to_file":
				showLogToFileStatus();
				break;
			case "intent_enqueue_mode":
				updateIntentEnqueueModeSummary();
				break;
			case "startup_page_index":
				AppUtils.updateListSummary(findPreference("startup_page_index"));
				break;
			case "kill_on_inactivity":
				updateKillOnInactivitySummary();
				break;
			case "removal_from_recent_apps":
				updateRemovalFromRecentAppsSummary();
				break;
			case "mute_on_phone_call":
				// Permission is only requested when the flag was turned on; turning it off needs
				// no permission.
				if (isMuteOnPhoneCallEnabled(this)) {
					requestPhoneStatePermission(this);
				}
				break;
			case "resume_playback_for_duration":
				updateResumePlaybackSummary();
				updateResumePlaybackDurationSummary();
				break;
			case "resume_playback":
				updateResumePlaybackSummary();
				break;
			case "view_on_imdb":
				updateViewOnImdbSummary();
				break;
			case "notification_volume_step":
				updateNotificationVolumeStepSummary();
				break;
			// These three settings take effect only after a restart, so the user is told instead
			// of anything being applied here.
			case "google_cast_guest_support":
			case "google_cast_standalone_support":
			case "fling_support":
				showRestartAppToast();
				break;
			// Pushes the new crash report flag to BaseApplication at once.
			case "send_crash_reports":
				boolean isEnabled = isSendCrashReportsEnabled(this);
				log.warning("send crash report: " + isEnabled);
				BaseApplication.setReportErrors(isEnabled);
				break;
			case "scrobble_method":
				int scrobbleMethod = getScrobbleMethod();
				// Off (0) or an available scrobbler keeps the choice. Otherwise the stored value
				// and the list are reset to "off", so the repeated callback for "off" passes this
				// check, and an alert explains that the scrobbling app is missing.
				if(scrobbleMethod == 0 || Scrobbler.isScrobblerAvailable(this, scrobbleMethod))
					;
				else {
					resetScrobbleMethod(this);
					((ListPreference)findPreference("scrobble_method")).setValue("off");

					AlertDialog.Builder adb = AppUtils.createMessageDialogBuilder(this, android.R.drawable.ic_dialog_alert, getString(R.string.scrobble_method), getString(R.string.scrobble_app_not_installed));
					adb.setPositiveButton(android.R.string.ok, null);
					AppUtils.showDialog(adb);
				}
				updateScrobbleMethodSummary();
				break;
			case "send_analytics":
				com.evvera.android.bubbleupnp.AppUtils.setAnalyticsEnabled(isSendAnalyticsEnabled(this));
				break;
			// The direct share component is toggled only on Marshmallow or later; earlier versions
			// leave it untouched.
			case "direct_share":
				if(AppUtils.isMarshmallowOrLater()) {
					AppUtils.setComponentEnabled(new ComponentName(this, ChooserTargetService.class), isDirectShareEnabled(this));
				}
				break;
			// The running engine registers or drops its remote control client at once.
			case "enable_remote_control_client":
			case "enable_ics_lockscreen":
				if (AndroidUpnpService.isFlagEnabled())
					startService(new Intent("ACTION_ENABLE_REMOTE_CLIENT_CONTROL").setClass(this, AndroidUpnpService.class));
				break;
			// Enables or disables the boot receiver component to match the flag, so with the flag
			// off the receiver is not started at boot.
			case "local_renderer_start_on_boot":
				AppUtils.setComponentEnabled(new ComponentName(this, StartupIntentReceiver.class), isLocalRendererStartOnBoot(this));
				break;
			default:
				break;
		}
	}
}
