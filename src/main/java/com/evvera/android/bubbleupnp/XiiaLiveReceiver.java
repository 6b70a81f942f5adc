/*
 * Turns playback broadcasts from an external radio player into a stream handed to
 * AndroidUpnpService. onReceive gates on a control preference and a service flag, then maps each
 * of three known actions to its own set of extra keys and calls playStream. playStream checks the
 * URL, MIME type and scheme, and drops a repeat of the same URL within 1.5 seconds. It then
 * broadcasts the player's stop action and starts the service in the foreground with the stream's
 * data, type and metadata.
 */
package com.evvera.android.bubbleupnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;

import java.util.logging.Logger;

public class XiiaLiveReceiver extends BroadcastReceiver {
	private static final Logger logger = Logger
			.getLogger(XiiaLiveReceiver.class.getName());

	/**
	 * Static, so the duplicate filter spans receiver instances within the process.
	 */
	private static long lastPlayTime;
	private static String lastUrl;
	
	private void playStream(Context context, Intent intent, String actionUri, String actionMime, String actionTitle, String actionBitrate, String actionSamplerate, String stopAction) {
		
		String url = intent.getStringExtra(actionUri);
		if (url == null) {
			logger.warning("no media URL found, ignoring");
			return;
		}

		String mimeType = intent.getStringExtra(actionMime);
		// A literal unknown MIME type is treated the same as a missing one.
		if (mimeType == null || mimeType.equals("unknown")) {
			logger.warning("no mime-type found, ignoring");
			return;
		}

		Uri baseUri = Uri.parse(url);
		String playUrl = url;

		// Only schemes starting with http pass, which covers http and https; a value with no
		// scheme is rejected.
		if (baseUri.getScheme() == null || !baseUri.getScheme().startsWith("http")) {
			logger.warning("unmanaged media URL scheme: " + baseUri.getScheme());
			return;
		}
		
		// try to filter out duplicate intents
		long now = SystemClock.elapsedRealtime();
		// For example, if a URL is accepted at 10000 ms, the same URL is dropped at 11200 ms (1200
		// < 1500) but played at 11600 ms, and a different URL always passes. The time is recorded
		// only on acceptance, so dropped repeats do not extend the window.
		if (lastUrl != null && now - lastPlayTime < 1500 && playUrl.equals(lastUrl)) {
			logger.warning("ignoring duplicate play intent");
			return;
		}
		
		lastUrl = playUrl;
		lastPlayTime = now;
		
		// The stop action supplied by the caller is broadcast before the service is started.
		context.sendBroadcast(new Intent(stopAction));

		Intent serviceIntent = new Intent(context, AndroidUpnpService.class);
		serviceIntent.setAction(Intent.ACTION_VIEW);
		serviceIntent.setClassName(context.getPackageName(),
				AndroidUpnpService.class.getName());
		serviceIntent.setDataAndType(baseUri, mimeType); 
		serviceIntent.putExtra("use_proxy", false);

		String title = intent.getStringExtra(actionTitle);
		if (title != null)
			serviceIntent.putExtra("song", title);
		// A missing bitrate or sample rate is passed on as 0.
		int bitrate = intent.getIntExtra(actionBitrate, 0);
		serviceIntent.putExtra("bitrate", bitrate);
		int samplerate = intent.getIntExtra(actionSamplerate, 0);
		serviceIntent.putExtra("samplerate", samplerate);
		
		serviceIntent.putExtra("album", "SHOUTcast");

		// ContextCompat calls startForegroundService on newer platforms and startService on older
		// ones.
		ContextCompat.startForegroundService(
				context, serviceIntent);
	}
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ControlPrefsActivity.isXiialiveControlEnabled(context))
			return;
		
		if (!AndroidUpnpService.isFlagEnabled())
			return;
		
		logger.info(this + " XiiaLive intent: " + intent.getAction());
		
		AppUtils.logIntentExtras(intent);
		
		if ("com.vblast.xiialive.metachanged".equals(intent.getAction())) {
			// This action's title is read from its album extra.
			playStream(context, intent, "uri", "mime", "album", "bitrate", "samplerate",
					"com.vblast.xiialive.intent.action.PLAYBACK_STOP");
		}
		else if ("com.vblast.xiialive.service.ACTION_NOTIFY_MEDIA_DETAILS".equals(intent.getAction())) {

			playStream(context, intent,
					"com.vblast.xiialive.media_url",
					"com.vblast.xiialive.media_mime",
					"com.vblast.xiialive.media_title",
					"com.vblast.xiialive.media_bitrate",
					"com.vblast.xiialive.media_freq",
					"com.vblast.xiialive.service.ACTION_MEDIA_PLAYBACK_STOP"
					);
		} 
		else if ("com.vblast.xiialive.intent.action.MEDIA_DETAILS_UPDATE".equals(intent.getAction())) {

			playStream(context, intent,
					"com.vblast.xiialive.intent.extra.MEDIA_URL",
					"com.vblast.xiialive.intent.extra.MEDIA_MIME",
					"com.vblast.xiialive.intent.extra.MEDIA_TITLE",
					"com.vblast.xiialive.intent.extra.MEDIA_BITRATE",
					"com.vblast.xiialive.intent.extra.MEDIA_SAMPLE_RATE",
					"com.vblast.xiialive.intent.action.PLAYBACK_STOP");
			
		}
		

	}



}
