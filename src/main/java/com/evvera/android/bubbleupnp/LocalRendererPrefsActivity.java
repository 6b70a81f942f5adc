/*
 * Settings screen for the in-app renderer, plus static getters that playback code calls to read
 * its options with their defaults. onCreate loads local_renderer_prefs, wires click handlers and
 * fills the summaries that need no service. It then binds to AndroidUpnpService, and the
 * connection callback fills the summaries that need the service. While resumed,
 * onSharedPreferenceChanged sends each key to a summary refresh, a live update of the service, or
 * a restart notice. Choosing a remote video player goes through checkRemoteVideoPlayerWarning, an
 * optional one-time warning, then a chooser dialog whose selection is saved and shown in the
 * summary.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import app.audio.AudioUtils;

import org.apache.commons.lang3.StringUtils;

public class LocalRendererPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	final private static Logger logger = Logger.getLogger(LocalRendererPrefsActivity.class.getName());

	/**
	 * Always false before Marshmallow, whatever is stored; onCreate removes this preference on
	 * those versions to match.
	 */
	public static boolean isNotificationSoundsDisabled() {
		if(!AppUtils.isMarshmallowOrLater())
			return false;
		return getPrefs().getBoolean("local_renderer_disable_notification_sounds", false);
	}

	public static boolean isGaplessSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Gapless needs both API 16 or later and the stored toggle, so on older systems a stored true
	 * is ignored.
	 */
	public static boolean isGaplessPlaybackEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return isGaplessSupported() && prefs.getBoolean("local_renderer_gapless_playback", false);
	}

	public static boolean isLocalRendererEnabled() {
		return getPrefs().getBoolean("enable_local_renderer", true);
	}


	public static boolean isOpenHomeEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("local_renderer_openhome", false);
	}


	/**
	 * List values are stored as strings and parsed here; with nothing stored the result is 2.
	 */
	public static int getFfmpegAudioDecoding() {
		return Integer.parseInt(getPrefs().getString("local_renderer_ffmpeg_audio_decoding", String.valueOf(2)));
	}

	public static boolean isConvert24BitAudioTo16Bit() {
		return getPrefs().getBoolean("local_renderer_ffmpeg_convert_24_bit_audio_to_16_bit", false);
	}

	public static boolean isDownmixMultichannelToStereo() {
		return getPrefs().getBoolean("local_renderer_ffmpeg_downmix_multichannel_to_stereo", true);
	}

	public static boolean isResampleToNativeSamplerate() {
		return getPrefs().getBoolean("local_renderer_ffmpeg_resample_to_native_samplerate_cb", false);
	}

	/**
	 * Uses the same string-stored list pattern; with nothing stored the result is 20.
	 */
	public static int getResamplingQuality() {
		return Integer.parseInt(getPrefs().getString("local_renderer_ffmpeg_resampling_quality", "20"));
	}

	private void updateConvert24BitSummary() {
		Preference pref = findPreference("local_renderer_ffmpeg_convert_24_bit_audio_to_16_bit");
		pref.setSummary(isConvert24BitAudioTo16Bit()? getString(R.string.summary_ffmpeg_convert_24_bit_audio_to_16_bit_enabled): null);
	}

	private void updateDownmixSummary() {
		Preference pref = findPreference("local_renderer_ffmpeg_downmix_multichannel_to_stereo");
		pref.setSummary(isDownmixMultichannelToStereo()? getString(R.string.summary_ffmpeg_downmix_multichannel_to_stereo_enabled): null);
	}

	private void updateResampleSummary() {
		// The native rate comes from the bubbleupnp AppUtils, not from the utils AppUtils imported
		// above.
		String nativeSampleRateStr = AudioUtils.formatSampleRate(com.evvera.android.bubbleupnp.AppUtils.getNativeSampleRate());
		String disabledSummary = getString(R.string.summary_ffmpeg_resample_to_native_samplerate_disabled, nativeSampleRateStr);
		Preference pref = findPreference("local_renderer_ffmpeg_resample_to_native_samplerate_cb");
		// The disabled text is always shown. When resampling is on, the enabled text is appended
		// after ". ", and both are filled with the formatted native rate.
		pref.setSummary(isResampleToNativeSamplerate()? String.format("%s. %s", disabledSummary, getString(R.string.summary_ffmpeg_resample_to_native_samplerate_enabled, nativeSampleRateStr)): disabledSummary);
	}

	private void refreshResamplingQualityPref() {
		ListPreference pref = (ListPreference)findPreference("local_renderer_ffmpeg_resampling_quality");
		AppUtils.updateListSummary(pref);
	}

	public static boolean isAudioFocusEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("local_renderer_audio_focus", true);
	}

	public static boolean isHeadsetUnplugPause() {
		return getPrefs().getBoolean("local_renderer_headset_unplug_pause", true);
	}

	
	public static boolean isAdvertisingEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("local_renderer_advertising", true);
	}

	/**
	 * StringUtils.isEmpty treats null and "" alike, so a cleared name falls back to a label built
	 * from Build.MODEL.
	 */
	public static String getNetworkName(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String result = prefs.getString("local_renderer_network_name", null);
		if (StringUtils.isEmpty(result))
			return String.format("BubbleUPnP (%s)", android.os.Build.MODEL);
		return result;
	}

	public static String getOpenHomeRoom(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String room = prefs.getString("local_renderer_openhome_room", null);

		// An empty room also falls back: first to the network name, and through it possibly to the
		// model-based default.
		if (room != null && room.length() > 0)
			return room;
		return getNetworkName(context);
	}

	
	public static boolean isUseDefaultVideoPlayer(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("local_renderer_use_default_video_player", true);
	}

	 /**
	  * Uses the same test as updateDefaultVideoPlayerSummary. With no default set, the resolved
	  * activity is the chooser, whose app label is "Android System", so that case counts as no
	  * player. The label comparison ignores case.
	  */
	 private boolean hasDefaultVideoPlayer() {
		ResolveInfo defaultVideoInfo = resolveVideoPlayerActivity(this);

		if (defaultVideoInfo == null || defaultVideoInfo.activityInfo == null)
			return false;

		CharSequence label = getPackageManager().
			getApplicationLabel(defaultVideoInfo.activityInfo.applicationInfo);

		return label != null && !label.toString().equalsIgnoreCase("Android System");
	}

	/**
	 * True only for the two listed package names; null yields false.
	 */
	public static boolean isMxPlayer(ComponentName componentName) {
		if (componentName == null)
			return false;
		return "com.mxtech.videoplayer.pro".equals(componentName.getPackageName())
				|| "com.mxtech.videoplayer.ad".equals(componentName.getPackageName());
	}

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so each use below
	 * checks it first.
	 */
	protected AndroidUpnpService upnpService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();
            // Binding is asynchronous, so summaries that read the service are first filled here
            // rather than in onCreate.
            updateNetworkNameSummary();

            updateFfmpegAudioDecodingSummary();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            upnpService = null;
        }
    };

	/**
	 * Every renderer option follows enable_local_renderer. The clear-default button also needs a
	 * real default player, and gapless also needs isGaplessSupported. onResume calls this after
	 * updateDefaultVideoPlayerSummary, so these enabled states are the ones that stand.
	 */
	private void updateEnabledStates() {
		boolean state = isLocalRendererEnabled();

		Preference pref = findPreference("local_renderer_advertising");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_network_name");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_use_default_video_player");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_clear_default_video_player");
		if (pref != null)
			pref.setEnabled(state && hasDefaultVideoPlayer());

		pref = findPreference("local_renderer_remote_video_player");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_openhome");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_gapless_playback");
		if (pref != null)
			pref.setEnabled(state && isGaplessSupported());

		pref = findPreference("local_renderer_audio_focus");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_headset_unplug_pause");
		if (pref != null)
			pref.setEnabled(state);

		pref = findPreference("local_renderer_disable_notification_sounds");
		if (pref != null)
			pref.setEnabled(state);
	}

	private void updateNetworkNameSummary() {
		Preference pref = findPreference("local_renderer_network_name");
		if(pref == null)
			return;

		String runningName = null;
		
		if (upnpService != null)
			runningName = upnpService.getRendererFriendlyName();

		// With no service, or no name reported, the summary shows the not-running text; otherwise
		// it shows the running name and the explanation on separate lines.
		String summary = runningName == null ? getString(R.string.local_renderer_not_running) : runningName + "\n" + getString(R.string.summary_local_renderer_network_name);
		pref.setSummary(summary);
	}


	// Opens the app settings of the default video player
	public static void openDefaultVideoPlayerSettings(Activity hostActivity) {
		// Because this method is static, it resolves through the application instance rather than
		// the host activity.
		ResolveInfo defaultVideoInfo = resolveVideoPlayerActivity(BubbleUPnPBaseApplication.getInstance2());

		if (defaultVideoInfo == null)
			return;

		// When the resolved activity is HtcLinkifyDispatcher, an information dialog is shown
		// instead of opening that package's settings.
		if ("HtcLinkifyDispatcher".equals(defaultVideoInfo.activityInfo.name)) {
			showHtcLinkifyDialog(hostActivity);
			return;
		}

		String packageName = defaultVideoInfo.activityInfo.packageName;

		if(packageName != null)
			AppUtils.openAppSettings(hostActivity, packageName);
	}

	private static void showHtcLinkifyDialog(Activity hostActivity) {
		androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(hostActivity, BubbleUPnPBaseApplication.getInstance2().getString(R.string.htclinkifydispatcher_info));
		builder.setPositiveButton(android.R.string.ok, null);
		AppUtils.showDialog(builder);
		
	}
	
	/** The player Android opens videos with (the chooser's activity when none is set), or null. */
	public static ResolveInfo resolveVideoPlayerActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("http://1.2.3.4/video.avi"), "video/*");

		try {
			return context.getPackageManager().
					resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		} catch (NullPointerException e) {
			// A NullPointerException thrown during resolution is reported as null, which callers
			// treat as no player.
			return null;
		}
	}

	private void updateRemoteVideoPlayerSummary() {
		Preference pref = findPreference("local_renderer_remote_video_player");
		if(pref == null)
			return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The saved app name is read from localRendererRemoteVideoAppName; with nothing saved, the
		// summary shows the none string.
		String activityName = prefs.getString("localRendererRemoteVideoAppName", getString(R.string.none));
		String summary = String.format(getString(R.string.summary_local_renderer_remote_video_player), activityName);
		pref.setSummary(summary);
	}
	
	private void updateDefaultVideoPlayerSummary() {
		Preference pref = findPreference("local_renderer_use_default_video_player");
		if(pref == null)
			return;

		// The clear-default button stays disabled unless a default player other than the chooser
		// is found.
		boolean canEnableButton = false;		
		String activityName = getString(R.string.none);

		ResolveInfo defaultVideoInfo = resolveVideoPlayerActivity(this);
	
		if (defaultVideoInfo != null && defaultVideoInfo.activityInfo != null) {
			CharSequence label = getPackageManager().
					getApplicationLabel(defaultVideoInfo.activityInfo.applicationInfo);

			if(label != null && !label.toString().equalsIgnoreCase("Android System")) { 
				activityName = label.toString();
				canEnableButton = true;
			}
		}		

		String summary = String.format(getString(R.string.summary_use_default_video_player), activityName);			
		pref.setSummary(summary);
		
		// This enables the button from the player test alone; updateEnabledStates, run later in
		// onResume, combines it with the master switch.
		pref = findPreference("local_renderer_clear_default_video_player");
		if(pref == null)
			return;
		pref.setEnabled(canEnableButton);
	}
 
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.local_renderer);

		addPreferencesFromResource(R.xml.local_renderer_prefs);

		Preference openHomePref;
		Preference advertisePref = findPreference("local_renderer_advertising");
		if(advertisePref != null) {
			String summary = getString(R.string.summary_local_renderer_advertising);

			// When isFallbackAllowed is false, the advertising toggle is made non-interactive and
			// its summary gains the time-limit text formatted with 20.
			if (!BubbleUPnPBaseApplication.getInstance2().isFallbackAllowed()) {
				summary += "\n" + getString(R.string.local_renderer_timelimit, 20);
				advertisePref.setEnabled(false);
			}

			advertisePref.setSummary(summary);
		}

		Preference clearPref = findPreference("local_renderer_clear_default_video_player");
		if(clearPref != null)
			clearPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
	                openDefaultVideoPlayerSettings(LocalRendererPrefsActivity.this);
	                return true;
		        }
		    });

		Preference remvidPref = findPreference("local_renderer_remote_video_player");
		if(remvidPref != null)
			remvidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        @Override
		        public boolean onPreferenceClick(Preference preference) {
		            checkRemoteVideoPlayerWarning();
	                return true;
		        }
		    });
		
		Preference replayGainPref = findPreference("replaygain");
		if (replayGainPref != null)
			replayGainPref.setSummary(getString(R.string.summary_ffmpeg_replaygain, getString(R.string.now_playing)));

		openHomePref = findPreference("local_renderer_openhome");
		if (openHomePref != null)
			openHomePref.setSummary(getString(R.string.summary_local_renderer_openhome, getString(R.string.playlist)));


		// Before Marshmallow the notification-sounds option is removed from the general category,
		// matching isNotificationSoundsDisabled returning false there.
		if(!AppUtils.isMarshmallowOrLater())
			AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("general"), "local_renderer_disable_notification_sounds");

		Preference audioDecodingPref;
		audioDecodingPref = findPreference("ffmpeg_audio_decoding");
		// The ffmpeg_audio_decoding entry is usable only when ensureFfmpegReady returns true.
		audioDecodingPref.setEnabled(com.evvera.android.bubbleupnp.AppUtils.ensureFfmpegReady());

		// Summaries that need no service are filled now; the network name and decoding summaries
		// wait for the service connection.
		updateResampleSummary();
		refreshResamplingQualityPref();
		updateDownmixSummary();
		updateConvert24BitSummary();

        // Flags 0 leave out BIND_AUTO_CREATE, so this call does not start the service and the
        // callback fires only once the service is running. Binding through the application context
        // pairs with the unbind in onDestroy.
        if (!getApplicationContext().bindService((new Intent(this, AndroidUpnpService.class)),
                serviceConnection, 0)) {
            logger.severe("error binding to upnp service");
        }
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing null clears the service's state callback before the connection is released.
		if (upnpService != null)
            upnpService.setStateCallback(null);                
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}

	@Override
	protected void onPause() {
		logger.info("onPause");
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		logger.info("onResume");
		super.onResume();

		// The listener is active only between onResume and onPause. The refreshes below cover
		// changes made while paused, such as a default cleared in the app settings opened by the
		// clear button.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		RemoteVideoPlayerUtils.ensureRemoteVideoApp(this);
		
		updateDefaultVideoPlayerSummary();
		updateRemoteVideoPlayerSummary();
		
		updateEnabledStates();
		updateOpenHomeRoomSummary();
	}

	private void updateOpenHomeRoomSummary() {
		Preference openHomeRoomPref = findPreference("local_renderer_openhome_room");

		// Shows the effective room: the stored room, else the network name, else the model-based
		// default.
		openHomeRoomPref.setSummary(getString(R.string.room_summary, getOpenHomeRoom(this)));
	}

	/**
	 * Positive-button handler for the warning dialog; it simply continues to the chooser.
	 */
	private void onRemoteWarningConfirmed(DialogInterface dialog,  int whichButton) {
		showRemoteVideoPlayerChooser();
	}

	public void showRemoteVideoPlayerChooser() {
		// Row model for the adapter; toString returns the label because ArrayAdapter displays each
		// item's toString.
		class VideoPlayerItem {
			public final String label;
			public final Drawable icon;
			public final String packageName;
			public final String activityName;

			public VideoPlayerItem(String label, Drawable icon, String packageName, String activityName) {
				this.label = label;
				this.icon = icon;
				this.packageName = packageName;
				this.activityName = activityName;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		PackageManager pm = getPackageManager();
		List<ResolveInfo> videoPlayers = RemoteVideoPlayerUtils.queryVideoPlayerActivities(pm);
		final List<VideoPlayerItem> items = new ArrayList<>();

		for (ResolveInfo videoPlayer : videoPlayers) {
			String packageName = videoPlayer.activityInfo.packageName;
			// This app's own player activities are left out of the choices.
			if(packageName.equals(getPackageName()))
				continue;

			String activityName = videoPlayer.activityInfo.name;
			CharSequence label = videoPlayer.loadLabel(pm);
			Drawable icon = videoPlayer.loadIcon(pm);
			items.add(new VideoPlayerItem(label.toString(), icon, packageName, activityName));		
		}

		ArrayAdapter<VideoPlayerItem> adapter = new ArrayAdapter<VideoPlayerItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = super.getView(position, convertView, parent);
		        TextView tv = (TextView)v.findViewById(android.R.id.text1);

		        // set icon bounds & size

		        int iconSize = (int) (32 * getResources().getDisplayMetrics().density + 0.5f);
		        // The icon is 32dp converted to pixels with rounding: at density 2.0 that is
		        // (int)(64 + 0.5) = 64 px. Bounds must be set here because setCompoundDrawables
		        // uses the drawable's bounds as given.
		        items.get(position).icon.setBounds(0, 0, iconSize, iconSize);
		        tv.setCompoundDrawables(items.get(position).icon, null, null, null);
		        
		        // set spacing between text and image 
		        
		        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
		        // 5dp is rounded the same way, giving 10 px at density 2.0.
		        tv.setCompoundDrawablePadding(padding);
		        
		        return v;
		    }
		};

		androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(this);
		
        builder.setTitle(R.string.select_video_player);
	    // Cancelling only dismisses the dialog; nothing is saved.
	    builder.setOnCancelListener(AppUtils::dismissDialog);
		
	    TextView t = new TextView(getApplicationContext());
	    
	    t.setText(getString(R.string.local_renderer_select_video_player_remote));
	    // The explanatory text is the dialog's custom view and is shown along with the adapter
	    // list.
	    builder.setView(t);
	    
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int index) {
				// The index is the tapped adapter position, which matches items because the
				// adapter wraps that same list.
				RemoteVideoPlayerUtils.saveRemoteVideoApp(LocalRendererPrefsActivity.this, items.get(index).label, items.get(index).packageName, items.get(index).activityName);
				AppUtils.dismissDialog(dialog);
				updateRemoteVideoPlayerSummary();
			}
		});

		AppUtils.showDialog(builder);
	}

	public void checkRemoteVideoPlayerWarning() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The warning appears only if it was never shown and a remote video app is already saved;
		// in every other case the chooser opens directly.
		if (!prefs.getBoolean("remote_video_playback_warning_shown", false) && RemoteVideoPlayerUtils.getRemoteVideoAppComponent(this) != null) {
			androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.title_local_renderer_remote_video_player), getString(R.string.remote_video_playback_warning));
	
	        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> onRemoteWarningConfirmed(dialog, whichButton));
			AppUtils.showDialog(builder);
			
			// show the warning only once
			
			SharedPreferences.Editor editor = prefs.edit();
			// The flag is written when the dialog is shown, not on OK, so cancelling still counts
			// as seen; commit writes synchronously. The write also reaches
			// onSharedPreferenceChanged, which has no case for this key.
			editor.putBoolean("remote_video_playback_warning_shown", true);
			editor.commit();
		}
		else
			showRemoteVideoPlayerChooser();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys without a case are ignored.
		switch (key) {
			case "local_renderer_advertising":
				if(upnpService != null) {
					boolean isAdvertisingEnabled = isAdvertisingEnabled(this);
					upnpService.applyRendererPrefs(isAdvertisingEnabled);
					// Runs only while the service is connected. With no remote video app saved,
					// checkRemoteVideoPlayerWarning skips the warning, since that needs a saved
					// app, and opens the chooser.
					if (isAdvertisingEnabled && RemoteVideoPlayerUtils.getRemoteVideoAppComponent(this) == null)
						checkRemoteVideoPlayerWarning();
				}
				break;

			case "local_renderer_network_name":
			case "local_renderer_audio_focus":
			case "local_renderer_gapless_playback":
				// These values are not pushed to the running service; only showRestartAppToast is
				// called.
				showRestartAppToast();
				break;

			case "enable_local_renderer":
				updateEnabledStates();
				break;

			case "local_renderer_ffmpeg_audio_decoding":
				updateFfmpegAudioDecodingSummary();
				break;

			case "local_renderer_ffmpeg_downmix_multichannel_to_stereo":
				updateDownmixSummary();
				break;

			case "local_renderer_ffmpeg_resample_to_native_samplerate_cb":
				updateResampleSummary();
				break;

			case "local_renderer_ffmpeg_resampling_quality":
				refreshResamplingQualityPref();
				break;

			case "local_renderer_ffmpeg_convert_24_bit_audio_to_16_bit":
				updateConvert24BitSummary();
				break;

			case "local_renderer_openhome_room":
				updateOpenHomeRoomSummary();
				// The live OpenHome device, if there is one, gets the effective room immediately.
				if (upnpService != null && upnpService.getLocalOpenHomeDevice() != null)
					upnpService.getLocalOpenHomeDevice().setRoom(getOpenHomeRoom(this));
				break;
		}
	}

	private void updateFfmpegAudioDecodingSummary() {
		ListPreference pref = (ListPreference)findPreference("local_renderer_ffmpeg_audio_decoding");
		// With ffmpeg ready, the summary embeds the chosen entry with a lowercase first letter;
		// otherwise it shows the ffmpeg error text.
		if (com.evvera.android.bubbleupnp.AppUtils.ensureFfmpegReady())
			pref.setSummary(getString(R.string.summary_ffmpeg_audio_decoding, StringUtils.uncapitalize(pref.getEntry().toString())));
		else
			pref.setSummary(getString(R.string.ffmpeg_not_supported_with_reason, com.evvera.android.bubbleupnp.AppUtils.getFfmpegErrorText()));
	}
}
