/*
 * Plays UPnP AVTransport URIs on the device as a local renderer and publishes its state as
 * AVTransport and RenderingControl LastChange events. setAVTransportURI and setNextAVTransportURI
 * parse the DIDL metadata and cache the item, resource, duration, MediaInfo and PositionInfo.
 * play() resolves a MIME type, builds a player for it and prepares it, and onPrepared starts that
 * player. For gapless playback a second player is prepared and chained to the current one, and
 * onCompletion swaps it in with its cached next-track state. transportInfo is only replaced in
 * setTransportState, which also handles audio focus and notification muting. Most state-changing
 * methods and the player callbacks except onError synchronize on the renderer instance.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.LocalRendererPrefsActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.NowPlayingPrefsActivity;
import com.evvera.android.utils.AudioFocusHelper;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.Resource;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.HttpResponse;

import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

import retrofit.RetrofitError;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;
import org.seamless.util.Exceptions;

/**
 * MediaPlayer-based local renderer.
 */
public class MediaPlayerRenderer implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
		AudioPlayer.PlayerPreparedListener {
	private static final Logger LOG = Logger.getLogger(MediaPlayerRenderer.class.getName());
	
	private final AndroidUpnpService service;
	private final LastChange avTransportLastChange;
	private final LastChange renderingControlLastChange;
	/**
	 * When true, MediaInfo carries next-URI fields, and FFmpeg decoding is asked to pad the end of
	 * each track only when it is false.
	 */
	private final boolean nextUriSupported;
	/**
	 * Passed to the FFmpeg decoder with every decode request.
	 */
	final String rendererUdn;

	/**
	 * Every LastChange event from this renderer is published under instance id 0.
	 */
	private final UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0);
	/**
	 * Volatile because the broadcast receivers and the focus listener read it without taking the
	 * renderer lock; setTransportState replaces the object rather than mutating it.
	 */
	private volatile TransportInfo transportInfo = new TransportInfo(TransportState.STOPPED);
	private PositionInfo positionInfo = new PositionInfo();
	private MediaInfo mediaInfo = new MediaInfo();
	/**
	 * Current track duration in seconds; 0 means unknown, and onPrepared then takes the value the
	 * player reports.
	 */
	private int duration = 0;

	/**
	 * State for the queued next track, built by setNextAVTransportURI and copied into the
	 * current-track fields by onCompletion.
	 */
	private PositionInfo nextPositionInfo = new PositionInfo();
	private int nextDuration = 0;

	private int maxVolume;
    /**
     * Session id of the MediaPlayer created in the constructor; it is given to every player
     * createPlayer builds, so effect apps follow the whole session.
     */
    private int audioSessionId;
	private AudioManager audioManager;
	/**
	 * True while this renderer holds the notification stream muted, so setTransportState unmutes
	 * it once playback leaves PLAYING.
	 */
	boolean muteNotifications;

	/**
	 * Last accepted music-stream index, in the range 0..maxVolume.
	 */
	private int volume;

	/**
	 * Set by shutdown; volume tasks still queued on the executor check it and do nothing.
	 */
	private boolean closed;

	/**
	 * Renderer-level mute, done through per-player volume; createPlayer starts new players at
	 * volume 0 while it is set.
	 */
	private boolean muted = false;

	/**
	 * Null when the audio focus preference was off at construction, so focus is then never
	 * requested or abandoned.
	 */
	AudioFocusHelper audioFocusHelper;


	// currentPlayer can be replaced by nextPlayer on the fly without calling
	// stop() or start() so make sure to use the latest instance
	private AudioPlayer currentPlayer = new NullMediaPlayer();
	/**
	 * Player prepared ahead for gapless playback; null when no next URI is queued.
	 */
	private AudioPlayer nextPlayer;

	private DIDLItem currentItem;
	private DIDLItem nextItem;

	private Resource currentResource;
	private Resource nextResource;

	/**
	 * One slideshow player is reused for every image item.
	 */
	private final ImageSlideshowPlayer imagePlayer;

	/**
	 * Receives buffering updates on the main thread through handler.
	 */
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	/**
	 * Used for its audio session id and released in shutdown.
	 */
	MediaPlayer mediaPlayer;

	/** "Pause when the headset is unplugged": audio about to come out of the speaker pauses playback. */
	private final BroadcastReceiver headsetUnplugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Pauses only when the preference is enabled and playback is running; a paused or
			// stopped renderer ignores the broadcast.
			if (!LocalRendererPrefsActivity.isHeadsetUnplugPause() || transportInfo.getCurrentTransportState() != TransportState.PLAYING)
				return;
			try {
				pause2();
			} catch (org.jupnp.support.avtransport.AVTransportException e) {
				LOG.warning("cannot pause on headset unplug: " + e);
			}
		}
	};

	private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
		// A single worker thread applies volume changes in arrival order and keeps the
		// synchronized applyVolume off the broadcast thread.
		ExecutorService executor = Executors.newSingleThreadExecutor(
				new NamedThreadFactory("MediaPlayerRenderer-SetVolume"));

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
				int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
				if (streamType == AudioManager.STREAM_MUSIC) { //ignore RING or other streams changes
					executor.execute(new Runnable() {
						@Override
						public void run() {
							// Volume changes queued before shutdown are dropped once the renderer
							// is closed.
							if (closed)
								return;
							applyVolume(volume);
						}
					});
				}
			}
		}
	};


	/**
	 * Posts buffering updates to the main thread before they reach bufferingListener.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Last buffering percent reported by the current player; reset to 0 for each new URI.
	 */
	int bufferedPercent = 0;

	public MediaPlayerRenderer(AndroidUpnpService service,
			LastChange avTransportLastChange,
			LastChange renderingControlLastChange, boolean nextUriSupported,
			String rendererUdn) {
		this.service = service;
		this.rendererUdn = rendererUdn;

		imagePlayer = new ImageSlideshowPlayer(service);
		this.avTransportLastChange = avTransportLastChange;
		this.renderingControlLastChange = renderingControlLastChange;
		this.nextUriSupported = nextUriSupported;

		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// Read once; applyVolume rejects any value above it.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
		// Publishes the current system music volume as the initial RenderingControl volume.
		applyVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Created here to obtain an audio session id shared by all players this renderer builds.
		mediaPlayer = new MediaPlayer();
        audioSessionId = mediaPlayer.getAudioSessionId();
		LOG.info("local renderer audio session id: " + audioSessionId);

		// The open broadcast is sent only for a positive session id, and shutdown sends the
		// matching close broadcast under the same condition.
		if (audioSessionId > 0) {
			// open audio session for interested applications
			Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
			intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());
			intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
			service.sendBroadcast(intent);
		}

		// Both receivers are unregistered in shutdown.
		service.registerReceiver(volumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
		service.registerReceiver(headsetUnplugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

		// The preference is read only here, so changing it later has no effect on an existing
		// renderer.
		if (LocalRendererPrefsActivity.isAudioFocusEnabled(service)) {
			audioFocusHelper = new AudioFocusHelper(service, new AudioFocusHelper.FocusChangeListener() {
				// Records that the pause came from a transient focus loss, so a later gain resumes
				// only that pause and never a pause the user made.
				boolean pausedByFocusLoss = false;

				@Override
				public void onFocusChanged(int oldAudioFocusChange, int audioFocusChange) {
					switch (audioFocusChange) {
						case AudioManager.AUDIOFOCUS_GAIN:
							LOG.info("AUDIOFOCUS_GAIN");

							// Resumes only when all three hold: paused, the previous change was a
							// transient loss (not a duck or permanent loss), and this listener did
							// the pausing.
							if (transportInfo.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK && oldAudioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && pausedByFocusLoss) {
								pausedByFocusLoss = false;
								try {
									play();
								} catch (Exception ignored) {
								}
							}

							// Undoes ducking; skipped while muted so restoring full volume does
							// not unmute, and skipped when notification sounds are disabled
							// because ducking was not applied then.
							if (oldAudioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
								// ducking, set full volume
								if (muted || LocalRendererPrefsActivity.isNotificationSoundsDisabled())
									break;

								LOG.info("restoring full volume before duck");
								currentPlayer.setVolume(1.0f);
								if (nextPlayer != null) {
									nextPlayer.setVolume(1.0f);
								}
							}
							break;

						case AudioManager.AUDIOFOCUS_LOSS:
							LOG.info("AUDIOFOCUS_LOSS");

							// A permanent loss pauses audio playback but leaves the video activity
							// player running.
							if (transportInfo.getCurrentTransportState() == TransportState.PLAYING && !(currentPlayer instanceof RemoteVideoMediaPlayerActivity)) {
								try {
									pause2();
								} catch (org.jupnp.support.avtransport.AVTransportException ignored) {
								}
							}
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							LOG.info("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

							// Ducks through per-player volume, not the system stream, so the
							// published RenderingControl volume does not change.
							if (transportInfo.getCurrentTransportState() == TransportState.PLAYING && !muted && !LocalRendererPrefsActivity.isNotificationSoundsDisabled()) {
								LOG.info("ducking volume");
								currentPlayer.setVolume(0.15f);
								if (nextPlayer != null) {
									nextPlayer.setVolume(0.15f);
								}
							}
							break;

						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							LOG.info("AUDIOFOCUS_LOSS_TRANSIENT");

							// Cleared first so the flag is true only when this loss actually
							// paused playback.
							pausedByFocusLoss = false;
							if (transportInfo.getCurrentTransportState() == TransportState.PLAYING) // transient loss => pause
							{
								try {
									pause2();
									pausedByFocusLoss = true;
								} catch (org.jupnp.support.avtransport.AVTransportException ignored) {
								}
							}
							break;
					}
				}
			});
		}
	}

	/**
	 * Publishes the given values under instance 0; the LastChange object handles the eventing.
	 */
	private void notifyAvTransport(org.jupnp.support.lastchange.EventedValue... changes) {
		avTransportLastChange.setEventedValue(instanceId, changes);
	}
	
	private void notifyRenderingControl(org.jupnp.support.lastchange.EventedValue... changes) {
		renderingControlLastChange.setEventedValue(instanceId, changes);
	}
	
	/**
	 * Returns false only when volume exceeds maxVolume, and setVolume writes the system stream
	 * only on true. Example: with maxVolume 15, a value of 20 is logged and ignored, while 7 is
	 * stored and published as Master channel volume 7.
	 */
	private synchronized boolean applyVolume(int volume) {
		if (volume > maxVolume) {
			LOG.warning(String.format(Locale.ROOT, "MediaPlayerRenderer.setVolume(): ignoring bogus volume value: %d (max: %d)", volume, maxVolume));
			return false;
		}

		LOG.info("MediaPlayerRenderer.setVolume(): " + volume);

		float dB = volume > 0 ? (float) (10 * Math.log(volume / ((double) maxVolume)) / Math.log(2))
			: -144.0f;
		int dlnaVolume = Math.round(256 * dB);

		this.volume = volume;
		notifyRenderingControl(new RenderingControlVariable.Volume(
				new ChannelVolume(Channel.Master, volume)));

		return true;
	}


	/**
	 * Treats the input as kilobits per second and stores bytes per second in the resource: 320
	 * becomes 320*1000/8 = 40000, and the DIDL is then regenerated and republished.
	 */
	private synchronized void updateBitrate(long bitrate) {

		if (currentResource == null)
			return;

		currentResource.setBitrate(bitrate * 1000 / 8);
		updateDidl();
	}

	/**
	 * Regenerates the DIDL from currentItem against the current URI and republishes it; returns
	 * false with nothing changed when there is no item or generation throws.
	 */
	private boolean updateDidl() {
		if (currentItem == null)
			return false;

		String didl = null;
		try {
			didl = currentItem.toDIDLAVTransportURI(mediaInfo.getCurrentURI(), null);
		}
		catch (Exception e) {
			LOG.warning("cannot generate DIDL");
			return false;
		}

		mediaInfo = new MediaInfo(mediaInfo.getCurrentURI(), didl, mediaInfo.getNextURI(), mediaInfo.getNextURIMetaData(),
				mediaInfo.getNumberOfTracks(), mediaInfo.getMediaDuration(), mediaInfo.getPlayMedium());
		// A fresh PositionInfo carries no duration, so the cached track duration is set on it
		// again.
		positionInfo = new PositionInfo(1L, didl, positionInfo.getTrackURI());
		positionInfo.setTrackDuration(org.jupnp.model.ModelUtil.toTimeString(duration));
		notifyAvTransport(new AVTransportVariable.AVTransportURIMetaData(didl),
				new AVTransportVariable.CurrentTrackMetaData(didl));
		return true;
	}

	/**
	 * The player is chosen in this order: video activity, image slideshow, AudioTrack without
	 * FFmpeg, FFmpeg-decoded PCM, then DelegateMediaPlayer. Each player gets this renderer's
	 * listeners and the shared audio session, is muted if the renderer is muted, and has its data
	 * source set last.
	 */
	private AudioPlayer createPlayer(String uri, String mimeType, DIDLItem item, boolean forceFFmpeg) throws org.jupnp.support.avtransport.AVTransportException, IOException {
		AudioPlayer audioPlayer = null;

		if (mimeType != null) {
			// A null decoder means FFmpeg is unavailable; it disables the AudioTrack-with-FFmpeg
			// choice below and enables the plain AudioTrack one.
			BubbleUPnPServer.FFmpegPCMDecodeREST ffmpeg = service.getFFmpegDecoder(null);

			if (MediaFormats.isVideoMimeType(mimeType)) {
				// On Android 6 and later the video activity needs the overlay permission; without
				// it a notification that opens the permission settings is posted and the action
				// fails.
				if (com.evvera.android.utils.AppUtils.isMarshmallowOrLater()
						&& !Settings.canDrawOverlays(service)) {
					String message = service.getString(R.string.permission_is_needed_remote_video_player);
					NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
					if (com.evvera.android.utils.AppUtils.isOreoOrLater()) {
						// From Android 8 a notification needs a channel, so one is created before
						// posting.
						NotificationChannel channel = new NotificationChannel("remote_video_player", message, NotificationManager.IMPORTANCE_HIGH);
						channel.setShowBadge(false);
						notificationManager.createNotificationChannel(channel);
					}

					Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
					intent.setData(Uri.parse(String.format("package:%s", service.getPackageName())));
					NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "remote_video_player");
					builder.setCategory("err");
					builder.setVisibility(1);
					builder.setSmallIcon(R.drawable.notification);
					builder.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE));
					builder.setContentTitle(message);
					builder.setAutoCancel(true);
					builder.setShowWhen(false);

					Notification notification = builder.build();
					notificationManager.notify(94923, notification);
					throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED, BubbleUpnpApp.getInstance().getApplicationContext().getString(R.string.permission_is_needed_remote_video_player));
				}

				// The latch is stored in a static field of the activity, which counts it down when
				// it resumes; the wait below is capped at 10000 ms.
				CountDownLatch resumeLatch = RemoteVideoMediaPlayerActivity.resumeLatch = new CountDownLatch(1);

				Intent intent = new Intent(service, RemoteVideoMediaPlayerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				LOG.info("waiting for RemoteVideoMediaPlayerActivity to start...");
				service.startActivity(intent);
				try {
					boolean success = resumeLatch.await(10000, TimeUnit.MILLISECONDS);
					if (!success) {
						LOG.warning("starting RemoteVideoMediaPlayerActivity timeouted");
						throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED, service.getString(R.string.cannot_start_video_player));
					}
					LOG.info("RemoteVideoMediaPlayerActivity started");
				} catch (InterruptedException ignored) {
					// An interrupted wait falls through to the instance check below, which still
					// fails the action when no activity exists.
					LOG.info("waiting for RemoteVideoMediaPlayerActivity to start interrupted");
				}

				RemoteVideoMediaPlayerActivity instance = RemoteVideoMediaPlayerActivity.getInstance();
				if (instance == null) {
					LOG.warning("cannot get RemoteVideoMediaPlayerActivity instance");
					throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED, service.getString(R.string.cannot_start_video_player));
				}

				audioPlayer = instance;
				if (item != null) {
					instance.setTitle(item.getTitle());
					instance.setSubtitleUri(item.getSubtitleURI());
					// The activity takes milliseconds while duration is kept in seconds, so 180 s
					// becomes 180000 ms.
					instance.setDuration(duration * 1000); // in MS

				}
			} else if (mimeType.startsWith("image/")) {
				audioPlayer = imagePlayer;
				String imageTitle;
				if (item == null) {
					imageTitle = service.getString(R.string.untitled);
				} else {
					imageTitle = item.getTitle();
				}
				imagePlayer.setImageTitle(imageTitle);
				imagePlayer.setMimeType(mimeType);
			} else if (ffmpeg == null && AudioTrackMediaPlayer.isSupportedUrl(mimeType) && !UpnpRenderer.hasStockAudioSupport(service, uri, mimeType)) {
				audioPlayer = new AudioTrackMediaPlayer(mimeType, false);
			} else if (ffmpeg != null && AudioFormats.isKnownMime(mimeType)) {
				// The DIDL item id identifies the decode when there is an item; otherwise the URI
				// itself is used.
				FFmpegPCMDecodeParams pcDecodeParams = buildDecodeParams(item == null ? uri : item.getId(), uri, mimeType,
	                    item == null ? null : item.getReplayGainMetadata());
				try {
					FFmpegPCMDecodeInfo decodeInfo = ffmpeg.getFFmpegDecodeInfo(pcDecodeParams);
					// Decoding mode values as tested here: 1 or 3 decode FLAC, 2 or 3 decode
					// SHOUTcast streams, 4 decodes everything.
					int decodingMode = LocalRendererPrefsActivity.getFfmpegAudioDecoding();
					LOG.info(String.format(Locale.ROOT, "FFmpeg audio decoding:%d , force: %s, mime-type: %s", decodingMode, forceFFmpeg, mimeType));

					boolean flacAudioDecoding = ("FLAC".equals(AudioFormats.getFormatByMime(mimeType)) && (decodingMode == 1 || decodingMode == 3));
					boolean shoutcastAudioDecoding = (decodingMode == 2 || decodingMode == 3)
							&& (decodeInfo.isShoutcast || (item != null && item.isSHOUTcast()) || "audio/x-scpls".equals(mimeType));


					// If none of these hold, no player is assigned and the default
					// DelegateMediaPlayer plays the original URI.
					if (forceFFmpeg || decodeInfo.isAudioChanged || decodingMode == 4 || flacAudioDecoding || shoutcastAudioDecoding || !UpnpRenderer.hasStockAudioSupport(service, uri, mimeType)) {
						// Non-L16 decoder output goes through a MediaPlayer, which must first be
						// probed for a WAV format it accepts.
						if (!decodeInfo.contentType.startsWith("audio/L16")) {
							audioPlayer = new DelegateMediaPlayer(mimeType, true);

							// Each array lists the decoded value first and the fallback second;
							// the loops try sample rate outermost and bits innermost, and the
							// first supported combination wins. Example: a 96000 Hz, 6-channel,
							// 24-bit source on a 48000 Hz device tries 96000/6/24, 96000/6/16,
							// 96000/2/24, 96000/2/16, then 48000/6/24 and so on.
							int samplerates[] = new int[]{decodeInfo.samplerate, AppUtils.getNativeSampleRate()};
							int channels[] = new int[]{decodeInfo.channels, 2};
							int bps[] = new int[]{decodeInfo.bitsPerSample, 16};

							int supportedSamplerate = 0, supportedChannels = 0, supportedBPS = 0;
							searchFormat: for (int samplerate : samplerates) {
								for (int channel : channels) {
									for (int b : bps) {
										if (DelegateMediaPlayer.testWavSupport(service, samplerate, channel, b)) {
											supportedSamplerate  = samplerate;
											supportedChannels = channel;
											supportedBPS = b;
											break searchFormat;
										}
									}
								}
							}

							// A zero rate means no combination was accepted, so decoding is
							// switched to AudioTrack with the rate capped at its maximum.
							if (supportedSamplerate == 0) {
								LOG.warning("failed to find MediaPlayer WAV samplerate/channels/bitsPerSample combo, fallback to AudioTrack");

								audioPlayer = new AudioTrackMediaPlayer(decodeInfo.contentType, true);
								pcDecodeParams.maxSamplerate = AudioTrackMediaPlayer.getMaxSampleRate();
							} else {
								LOG.info(String.format(Locale.ROOT, "Using %d Hz / %d bit / %d channels (from: %d Hz / %d bit / %d channels)",
									supportedSamplerate, supportedBPS, supportedChannels,
									decodeInfo.samplerate, decodeInfo.bitsPerSample, decodeInfo.channels));

								// When the chosen format differs from the decoder's default,
								// decode info is fetched again with forced parameters so the
								// decode URL delivers that format.
								if (supportedSamplerate != decodeInfo.samplerate || supportedBPS != decodeInfo.bitsPerSample || supportedChannels != decodeInfo.channels) {
									pcDecodeParams.forcedSamplerate = supportedSamplerate;
	                                pcDecodeParams.convert24BitTo16Bit = supportedBPS == 16;

	                                if (supportedChannels == 2) {
	                                    pcDecodeParams.convertMonoToStereo = true;
	                                    pcDecodeParams.downmixMultichannelToStereo = true;
	                                }
	                                LOG.info("refreshing decode info with new params");
									decodeInfo = ffmpeg.getFFmpegDecodeInfo(pcDecodeParams);
								}
							}
						} else {
							// L16 output is played by AudioTrack, capped to its maximum rate and
							// downmixed to stereo.
							audioPlayer = new AudioTrackMediaPlayer(decodeInfo.contentType, true);
							pcDecodeParams.maxSamplerate = AudioTrackMediaPlayer.getMaxSampleRate();
							pcDecodeParams.downmixMultichannelToStereo = true;
						}
						// From here on the player reads the decoder's URL rather than the original
						// media URI.
						uri = decodeInfo.decodeUrl;
					}
				} catch (RetrofitError e) {
					// If the first decode-info request fails, audioPlayer stays null and the
					// default DelegateMediaPlayer plays the original URI.
					LOG.warning("getMediaPlayerForMimeType: " + Exceptions.getMessage(e));
				}
			}
		}
		if (audioPlayer == null) {
			audioPlayer = new DelegateMediaPlayer(mimeType, false);
		}
		if (audioSessionId > 0)
			audioPlayer.setAudioSessionId(audioSessionId);
		audioPlayer.setOnErrorListener(this);
		audioPlayer.setOnCompletionListener(this);
		audioPlayer.setOnSeekCompleteListener(this);
		audioPlayer.setOnPreparedListener(this);
		audioPlayer.setOnBufferingUpdateListener(this);
		
		if(muted)
			audioPlayer.setVolume(0);

		// Any non-image player closes the slideshow activity left from a previous image item.
		if (audioPlayer != imagePlayer)
			imagePlayer.stopActivity();

		LOG.info("getMediaPlayerForMimeType: set data source");
		// The data source is set only after the listeners and volume are in place.
		audioPlayer.setDataSource(uri);
		return audioPlayer;
	}

	/**
	 * Tries three sources in order: the raw content format of the resource's protocolInfo, the
	 * Content-Type of a HEAD request that returns 200, then a lookup by the URL path's extension;
	 * returns null if all three fail.
	 */
	private String resolveMimeType(String uri, Resource resource) {
		String mimeType = null;
		if (resource != null) {
			try {
				ProtocolInfo2 pi2 = new ProtocolInfo2(resource.getProtocolInfo());
				mimeType = pi2.getRawContentFormat();
				LOG.info("MediaPlayerRenderer.getMediaPlayer(): got mime-type from protocolInfo: " + mimeType);
			} catch (Exception ignored) {
				LOG.warning("bad protocolInfo: " + resource.getProtocolInfo());
			}
		}

		if (mimeType == null) {
			LOG.info("MediaPlayerRenderer.getMediaPlayer(): no resource found for " + uri
					+ ", doing a HEAD request");
			HttpHead headRequest = new HttpHead(
					uri);
			try {
                // The HEAD request goes through the app's image cache HTTP client; an IOException
                // is swallowed and leaves the extension lookup as the last resort.
                HttpResponse imageResponse = BubbleUpnpApp.getInstance().getImageCache().execute(headRequest);
				int statusCode = imageResponse.getStatusLine().getStatusCode();
				if (statusCode == 200) {
                    Header mimeHeader = imageResponse.getFirstHeader("Content-Type");
					if (mimeHeader == null) {
						LOG.warning("No Content-Type header found in response");
					} else {
						mimeType = mimeHeader.getValue();
						LOG.info("MediaPlayerRenderer.getMediaPlayer(): got mime-type from HEAD request: " + mimeType);
					}
				} else {
					LOG.warning("Error " + statusCode + " on " + uri);
				}
			} catch (IOException ignored) {

			} finally {
				// Aborting in finally releases the connection whether the request succeeded or
				// failed.
				headRequest.abort();
			}
		}

		if (mimeType == null) {
			try {
				URL url = new URL(uri);
				String path = url.getPath();
				if (path != null) {
					LOG.info("uri path: " + path);
					String ext = CommonUtils.extensionOf(path);
					if (ext != null) {
						LOG.info("ext: " + ext);
						mimeType = AudioFormats.getMimeByExtension(ext);
						LOG.info("got mime-type from URL path extension: " + mimeType);
					}
				}
			} catch (MalformedURLException ignored) {
				LOG.warning("invalid url: " + uri);
			}
		}
		return mimeType;
	}
	
	/**
	 * Fills decode parameters from the preferences; createPlayer may later override the sample
	 * rate, bit depth and channel fields once it has probed what the player accepts.
	 */
	private FFmpegPCMDecodeParams buildDecodeParams(String id, String uri, String mimeType, DIDLItem.ReplayGainMetadata replayGainMeta) {

		FFmpegPCMDecodeParams pcDecodeParams = new FFmpegPCMDecodeParams();
		pcDecodeParams.convert24BitTo16Bit = LocalRendererPrefsActivity.isConvert24BitAudioTo16Bit();
        pcDecodeParams.convertMonoToStereo = false;
		pcDecodeParams.downmixMultichannelToStereo = LocalRendererPrefsActivity.isDownmixMultichannelToStereo();
		pcDecodeParams.ext = MimeTypeUtils.getExtension(mimeType);

        pcDecodeParams.maxSamplerate = -1;
        pcDecodeParams.defaultSamplerate = AppUtils.getNativeSampleRate();
		pcDecodeParams.itemId = id;
		// Track-end padding is requested only when the renderer does not support a next URI.
		pcDecodeParams.padEndOfTrack = !nextUriSupported;
        pcDecodeParams.replaygain = NowPlayingPrefsActivity.getReplayGainMode();

		if (replayGainMeta != null) {
            pcDecodeParams.forcedTrackGain = replayGainMeta.trackGain;
            pcDecodeParams.trackPeak = replayGainMeta.peakGain;
		}
		pcDecodeParams.soxResamplePrecision = LocalRendererPrefsActivity.getResamplingQuality();

        pcDecodeParams.forcedSamplerate = LocalRendererPrefsActivity.isResampleToNativeSamplerate() ?
                AppUtils.getNativeSampleRate() : -1;

        pcDecodeParams.supportsL16 = true;
		pcDecodeParams.supportsL24 = false;
		pcDecodeParams.supportsWAV = true;

		pcDecodeParams.url = uri;
		pcDecodeParams.rendererUdn = rendererUdn;

		return pcDecodeParams;
	}
	
	/**
	 * Does nothing unless the state is PLAYING, so repeated pause requests are harmless no-ops.
	 */
	public synchronized void pause2() throws org.jupnp.support.avtransport.AVTransportException {
		LOG.info("MediaPlayerRenderer.pause()");
		
		if (transportInfo.getCurrentTransportState() != TransportState.PLAYING) {
			LOG.info("MediaPlayer.pause(): not pausing renderer not playing");
			return;
		}

        currentPlayer.pause();
		setTransportState(TransportState.PAUSED_PLAYBACK);
	}
	
	/**
	 * From PAUSED_PLAYBACK it resumes the existing player; in any other state it releases the
	 * player and builds a new one from the current URI. PLAYING is normally published by
	 * onPrepared once asynchronous preparation ends, and here only if the player already reports
	 * playing.
	 */
	public synchronized void play() throws Exception {
		LOG.info("MediaPlayer.play(): enter");
		if (transportInfo.getCurrentTransportState() != TransportState.PAUSED_PLAYBACK) {
			setTransportState(TransportState.TRANSITIONING);
			
			LOG.info("MediaPlayer.play(): release previous media player");
			// currentPlayer is never null because it starts as a NullMediaPlayer, so release can
			// always be called.
			currentPlayer.release();

			LOG.info("MediaPlayer.play(): create new media player");

			String uri = mediaInfo.getCurrentURI();

			String mimeType = resolveMimeType(uri, currentResource);
			currentPlayer = createPlayer(uri, mimeType, currentItem, false);

			LOG.info("MediaPlayer.play(): prepare async");
			currentPlayer.prepareAsync();

			// Some players already know a bitrate here; a positive value updates the resource and
			// republishes the DIDL.
			int bitrate = currentPlayer.getBitrate();
			if (bitrate > 0) {
				updateBitrate(bitrate);
			}
		}
		else {
			currentPlayer.start();
		}

		if (currentPlayer.isPlaying()) {
			setTransportState(TransportState.PLAYING);
		}


		LOG.info("MediaPlayer.play(): exit");
	}
	
	/**
	 * t is in milliseconds; the request is ignored when the player is not ready, and otherwise the
	 * state stays TRANSITIONING until onSeekComplete.
	 */
	public synchronized void seek(int t) throws org.jupnp.support.avtransport.AVTransportException {
		if(!currentPlayer.isReady()) {
			LOG.warning(service.getString(R.string.local_renderer_seek_unsupported));
			return;
		}

		setTransportState(TransportState.TRANSITIONING);
		LOG.info(String.format(Locale.ROOT, "MediaPlayerRenderer.seek(): seeking to %ss", t / 1000));
		currentPlayer.seekTo(t);
	}

	/**
	 * Only caches the new track and publishes it; playback of it starts in play(). A pending next
	 * player is unchained and released first so it cannot follow the replaced track.
	 */
	public synchronized void setAVTransportURI(URI uri, String metadata) throws Exception {
		LOG.info(String.format("MediaPlayerRenderer.setAVTransportURI(): uri=%s, metadata=%s", uri, metadata));

		if (nextPlayer != null) {
			currentPlayer.setNextPlayer(null);
			nextPlayer.release();
		}
		nextPlayer = null;

		// Null metadata becomes an empty string, and entity repair runs before the DIDL is parsed.
		String scrubbedMetadata = metadata == null ? "" : CommonUtils.fixBadEntities(metadata);
		currentItem = DIDLUtils.parseFirstItem(scrubbedMetadata);
		currentResource = currentItem == null ? null : currentItem.getResourceFromURI(uri.toString());

		// Without a resource matching the URI, duration is unknown (0) and the metadata is
		// published as empty.
		if (currentResource == null) {
			duration = 0;
			scrubbedMetadata = "";
			LOG.warning("no resource found in DIDL: forcing duration to 0, metadata to empty");
		} else {
            duration = (int) currentResource.getDuration();
        }

		bufferedPercent = 0;

		// With next-URI support, MediaInfo carries empty next URI and next metadata fields.
		if (nextUriSupported) {
			mediaInfo =  new MediaInfo(uri.toString(), scrubbedMetadata, "", "", new UnsignedIntegerFourBytes(1), org.jupnp.model.ModelUtil.toTimeString(duration), StorageMedium.NETWORK);
		} else {
            mediaInfo = new MediaInfo(uri.toString(), scrubbedMetadata, new UnsignedIntegerFourBytes(1), org.jupnp.model.ModelUtil.toTimeString(duration), StorageMedium.NETWORK);
        }
		positionInfo = new PositionInfo(1, scrubbedMetadata, uri.toString());
		positionInfo.setTrackDuration(org.jupnp.model.ModelUtil.toTimeString(duration));

		notifyAvTransport(new AVTransportVariable.AVTransportURI(uri),
            new AVTransportVariable.CurrentTrackURI(uri),
            new AVTransportVariable.AVTransportURIMetaData(scrubbedMetadata),
            new AVTransportVariable.CurrentTrackMetaData(scrubbedMetadata));
	}
	
	/**
	 * Mutes through per-player volume, not the system stream; the muted flag also makes
	 * createPlayer start later players at volume 0.
	 */
	public synchronized void setMute(boolean mute) {
		LOG.info("MediaPlayerRenderer.setMute(): " + mute);

		float volume = mute ? 0.0f : 1.0f;
		currentPlayer.setVolume(volume);
		if (nextPlayer != null)
			nextPlayer.setVolume(volume);

		notifyRenderingControl(new RenderingControlVariable.Mute(
				new ChannelMute(Channel.Master, mute)));
		muted = mute;
	}

	public synchronized void setNextAVTransportURI(URI uri, String metadata) throws Exception {
		LOG.info(String.format("MediaPlayerRenderer.setNextAVTransportURI(): uri=%s, metadata=%s", uri, metadata));

		// Ignored until play() has built a real current player.
		if (currentPlayer instanceof NullMediaPlayer) {
			LOG.info("MediaPlayerRenderer.setNextAVTransportURI(): skipping, null current media player");
			return;
		}

		String scrubbedMetadata = metadata == null ? "" : CommonUtils.fixBadEntities(metadata);
		// A null URI clears the next track; its string form is then empty.
		String uriString = uri == null ? "" : uri.toString();

		nextItem = DIDLUtils.parseFirstItem(scrubbedMetadata);
		nextResource = nextItem == null ? null : nextItem.getResourceFromURI(uriString);

		if (nextResource == null) {
			nextDuration = 0;
			scrubbedMetadata = "";
			LOG.warning("no resource found in DIDL: forcing duration to 0, metadata to empty");
		} else {
            nextDuration = (int) nextResource.getDuration();
        }

		mediaInfo = new MediaInfo(mediaInfo.getCurrentURI(),
				mediaInfo.getCurrentURIMetaData(), uriString,
				scrubbedMetadata, mediaInfo.getNumberOfTracks(),
				mediaInfo.getMediaDuration(), mediaInfo.getPlayMedium());
		nextPositionInfo = new PositionInfo(1, scrubbedMetadata, uriString);
		nextPositionInfo.setTrackDuration(org.jupnp.model.ModelUtil.toTimeString(nextDuration));

		// Any previously queued next player is released before it is replaced.
		if (nextPlayer != null)
			nextPlayer.release();

		if (uri == null) {
			LOG.info("GAPLESS: nextURI = null");
			nextPlayer = null;
		} else {
			String mimeType = resolveMimeType(uri.toString(), nextResource);

			nextPlayer = createPlayer(uri.toString(), mimeType, nextItem, false);
			// Only the current player reports buffering; onCompletion restores this listener when
			// the next player becomes current.
			nextPlayer.setOnBufferingUpdateListener(null);

			// the current player may be swapped before the next player is prepared
			final AudioPlayer current = currentPlayer;

			// Chains only if this player is still the queued next player and the current player
			// has not been swapped since; otherwise the callback is discarded.
			nextPlayer.setOnPreparedListener(new AudioPlayer.PlayerPreparedListener() {
				@Override
				public void onPrepared(AudioPlayer mediaPlayer) {
					if (mediaPlayer != nextPlayer || nextPlayer == null) {
						return; // media player was probably aborted by call to stop()
					}
					if (current != currentPlayer || currentPlayer == null) {
						return;
					}

					try {
						currentPlayer.setNextPlayer(nextPlayer);
					} catch (Exception e) {
						LOG.warning("failed to set next media player: " + e);
						return;
					}

					// Milliseconds to seconds. Unlike onPrepared, a mismatch keeps the metadata
					// duration and only logs it.
					int duration = nextPlayer.getDuration() / 1000;
					LOG.info("GAPLESS: next onPrepared");
					LOG.info("track duration reported by MediaPlayer: " + duration);

					if (nextDuration == 0) {
						LOG.info("no track duration inferred from metadata => using MediaPlayer track duration");
						nextDuration = duration;
					} else if (Math.abs(nextDuration - duration) >= 2) {
						LOG.warning("mismatch between metadata  duration ("
								+ nextDuration + ") and MediaPlayer duration ("
								+ duration + ")");
					}

					nextPositionInfo.setTrackDuration(org.jupnp.model.ModelUtil.toTimeString(nextDuration));
				}
			});

			nextPlayer.prepareAsync();
		}

		// A null next URI detaches any chained player; a non-null one is chained in the prepared
		// callback above.
		if (nextPlayer == null)
			currentPlayer.setNextPlayer(nextPlayer);

		notifyAvTransport(new AVTransportVariable.NextAVTransportURIMetaData(scrubbedMetadata),
				new AVTransportVariable.NextAVTransportURI(uri));
	}
	
	public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener bufferingListener) {
		this.bufferingListener = bufferingListener;
	}
	

	/**
	 * Stops and releases both players, closes the effect session, releases the session MediaPlayer
	 * and unregisters the receivers; an IllegalStateException while stopping is logged so the rest
	 * still runs.
	 */
	public synchronized void shutdown() {
		try {
			stop2();
			currentPlayer.release();

			if (nextPlayer != null)
				nextPlayer.release();

		} catch (IllegalStateException e) {
			LOG.warning("error stopping MediaPlayer: " + e);
		}

		if (audioSessionId > 0) {
			// close audio session with interested applications
			Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
			intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
			intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());
			service.sendBroadcast(intent);
		}

		if (mediaPlayer != null)
			mediaPlayer.release();

		com.evvera.android.utils.AppUtils.unregisterReceiverSafely(service, volumeReceiver);
		com.evvera.android.utils.AppUtils.unregisterReceiverSafely(service, headsetUnplugReceiver);

		closed = true;

		LOG.info("MediaPlayerRenderer shutdown");
	}

	public synchronized void stop2() throws IllegalStateException {
		LOG.info("MediaPlayerRenderer.stop()");

		// a DelegateMediaPlayer is only stopped and reset while playing
		if (!(currentPlayer instanceof DelegateMediaPlayer) || currentPlayer.isPlaying()) {
			currentPlayer.stop();
			currentPlayer.reset();
		}

		// STOPPED is published in every case, which also abandons audio focus and unmutes
		// notifications.
		setTransportState(TransportState.STOPPED);
	}

	/**
	 * Replaces transportInfo before building the event, because getTransportActions reads it and
	 * the published actions must match the new state.
	 */
	protected synchronized void setTransportState(TransportState newState) {
		final TransportState currentState = transportInfo.getCurrentTransportState();
		LOG.info("Current state is: " + currentState + ", changing to new state: " + newState);
		AppUtils.logTransportStateChange("local renderer playback", currentState, newState);

		transportInfo = new TransportInfo(newState);
		notifyAvTransport(
				new AVTransportVariable.TransportState(newState),
				new AVTransportVariable.CurrentTransportActions(getTransportActions()));

		// Stopped, the audio focus goes back to the other players.
		if (newState == TransportState.STOPPED && audioFocusHelper != null)
			audioFocusHelper.abandonFocus();
		// Entering PLAYING requests focus and, if the preference disables notification sounds and
		// the stream is not already muted, mutes it once.
		if (newState == TransportState.PLAYING) {
			if (audioFocusHelper != null)
				audioFocusHelper.requestFocus();

			if (!muteNotifications && LocalRendererPrefsActivity.isNotificationSoundsDisabled()
					&& !audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION)) {
				try {
					audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,  AudioManager.ADJUST_MUTE, 0);
					muteNotifications = true;
					LOG.info("muted notification sounds");
				} catch (SecurityException ignored) {
					// changing the notification stream volume may not be allowed
				}
			}
		} else if (muteNotifications) {
			// Any state other than PLAYING unmutes the notification stream, but only if this
			// renderer muted it.
			try {
				audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
				muteNotifications = false;
				LOG.info("unmuted notification sounds");
			} catch (SecurityException ignored) {
				// changing the notification stream volume may not be allowed
			}
		}
	}
	
	/** MediaPlayer event listeners below
	 */
	@Override
	public synchronized void onPrepared(AudioPlayer mediaPlayer) throws IllegalStateException {
		LOG.info("MediaPlayerRenderer.onPrepared()");
		// Ignores callbacks from players that were replaced while preparing.
		if (mediaPlayer != currentPlayer) {
			LOG.info("MediaPlayerRenderer.onPrepared(): media player disappeared or was aborted");
			return;
		}
		// Here the mediaPlayer has retrieved data about
		// the current media, i.e. duration
		int duration = currentPlayer.getDuration() / 1000;
		LOG.info("track duration reported by MediaPlayer: " + duration);

		// Unknown metadata duration takes the player's value; a difference of 2 s or more keeps
		// the larger one. Example: metadata 180 and player 183 gives 183, metadata 180 and player
		// 178 keeps 180, and 181 is ignored as within 1 s.
		if (this.duration == 0) {
			LOG.info("no track duration inferred from metadata => using MediaPlayer track duration");
			this.duration = duration;
		} else if (Math.abs(this.duration - duration) >= 2) {
			LOG.warning("mismatch between metadata  duration ("
					+ this.duration + ") and MediaPlayer duration ("
					+ duration + ")");
			if (duration > this.duration) {
				this.duration = duration;
                LOG.info("using MediaPlayer track duration greater than metadata duration");
            }
		}
		positionInfo.setTrackDuration(org.jupnp.model.ModelUtil.toTimeString(this.duration));
		
		try {
			currentPlayer.start();
		} catch (org.jupnp.support.avtransport.AVTransportException e) {
			// A failed start publishes STOPPED and rethrows as an unchecked exception, which this
			// listener method allows.
			setTransportState(TransportState.STOPPED);
			throw new IllegalStateException(e.getMessage());
		}

		if (currentPlayer.isPlaying()) {
			setTransportState(TransportState.PLAYING);
		} else {
			setTransportState(TransportState.STOPPED);
		}
	}
	
	
	/**
	 * Applies the value to the cached state and events first, and changes the system music stream,
	 * showing the volume UI, only if it was accepted.
	 */
	public synchronized void setVolume(int volume) {
		if (applyVolume(volume)) {
			try {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
			} catch (NullPointerException ex) {
				BubbleUpnpApp.getInstance().showToast("failed to set volume due to Android issue #48367");
			}
		}
	}


	public int getAudioSessionId2() {
        return audioSessionId;
    }

	public int getBufferedPercent() {
		return bufferedPercent;
	}

	@Override
	public synchronized void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
		// The value is stored for getBufferedPercent at once, while the listener call is posted to
		// the main thread.
		bufferedPercent = percent;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (bufferingListener == null)
					return;
				bufferingListener.onBufferingUpdate(mediaPlayer, percent);
			}
		});
	}
	
	@Override
	public synchronized void onCompletion(MediaPlayer mpUnused) {
		LOG.info("MediaPlayerRenderer.onCompletion()");
		// Without a queued next player, the end of a track ends playback.
		if (nextPlayer == null) {
			setTransportState(TransportState.STOPPED);
			return;
		}

		// DelegateMediaPlayer instances were chained with setNextPlayer and start by themselves.
		// Other player types have to be started here.
		if (!(nextPlayer instanceof DelegateMediaPlayer)) {
			try {
				nextPlayer.start();
				LOG.info("GAPLESS: onCompletion started next non-MediaPlayer player");
			} catch (org.jupnp.support.avtransport.AVTransportException e) {
				LOG.warning("cannot start next player: " + e);
				setTransportState(TransportState.STOPPED);
				return;
			}
		}

		LOG.info("GAPLESS: onCompletion: swapping cur and next tracks");
		// The buffering listener removed in setNextAVTransportURI is restored now that this player
		// becomes current.
		nextPlayer.setOnBufferingUpdateListener(this);
		currentPlayer.release();

		// when the end of the media is reached, swap current player and
		// the one containing the next item
		currentPlayer = nextPlayer;
		nextPlayer = null;

		currentItem = nextItem;
		currentResource = nextResource;
		duration = nextDuration;

		// Update cached variables
		positionInfo = nextPositionInfo;
		// The new MediaInfo has no next-URI fields because the queued track has been consumed; a
		// controller must queue another.
		mediaInfo = new MediaInfo(positionInfo.getTrackURI(),
				positionInfo.getTrackMetaData(),
				mediaInfo.getNumberOfTracks(),
				org.jupnp.model.ModelUtil.toTimeString(duration), mediaInfo.getPlayMedium());

		URI uri = URI.create(positionInfo.getTrackURI());
		// Publishes the new current track and clears the next URI and its metadata.
		notifyAvTransport(new AVTransportVariable.AVTransportURI(uri),
				new AVTransportVariable.CurrentTrackURI(uri),
				new AVTransportVariable.AVTransportURIMetaData(positionInfo.getTrackMetaData()),
				new AVTransportVariable.CurrentTrackMetaData(positionInfo.getTrackMetaData()),
				new AVTransportVariable.NextAVTransportURIMetaData(""),
				new AVTransportVariable.NextAVTransportURI((URI) null));

		int bitrate = currentPlayer.getBitrate();

        if (bitrate > 0) {
            updateBitrate(bitrate);
        }

		// If the swapped-in player is not playing, playback is reported as stopped.
		if (!currentPlayer.isPlaying()) {
			LOG.info("GAPLESS: error: next player is not playing");
			setTransportState(TransportState.STOPPED);
		}

	}

	/**
	 * Not synchronized. It finds which DelegateMediaPlayer owns the failed MediaPlayer and, if
	 * that player failed within 5 s of creation, tries once to rebuild it with forced FFmpeg
	 * decoding.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		long ago = 0;
		DelegateMediaPlayer oldPlayer = null;

		if (currentPlayer instanceof DelegateMediaPlayer && ((DelegateMediaPlayer)currentPlayer).getMediaPlayer() == player) {
			oldPlayer = (DelegateMediaPlayer) currentPlayer;
		} else if (nextPlayer instanceof DelegateMediaPlayer && ((DelegateMediaPlayer)nextPlayer).getMediaPlayer() == player) {
			oldPlayer = (DelegateMediaPlayer) nextPlayer;
		}

		if (oldPlayer != null) {
			ago = SystemClock.elapsedRealtime() - oldPlayer.getCreationTime();
		}

		LOG.warning(String.format(Locale.ROOT, "MediaPlayerRenderer.onError: what: %d, extra: %d, player created since: %dms", what, extra, ago));

		// The renderer stops when the error belongs to the current player or to a player it cannot
		// identify; a failing next player leaves current playback running.
		if (oldPlayer == null || oldPlayer == currentPlayer) {
			// otherwise player might be already stopped and resetting it would cause a IllegalStateException
			stop2();
		}

		// Fallback needs a known player that failed between 0 and 5000 ms after creation, is not
		// itself remote, and an available FFmpeg decoder.
		if (oldPlayer != null && ago > 0 && ago < 5000 && !oldPlayer.isRemote() && service.getFFmpegDecoder(null) != null) {
			LOG.info("MediaPlayerRenderer.onError: fallback to using FFmpeg");
			try {
				boolean isNext = oldPlayer != currentPlayer;
				// A failing next player is rebuilt from the next URI and item, the current one
				// from the current URI and item.
				String uri = isNext ? mediaInfo.getNextURI() : mediaInfo.getCurrentURI();
				String mimeType = oldPlayer.getUrl();

				AudioPlayer audioPlayer = createPlayer(uri, mimeType, isNext ? nextItem : currentItem, true);
				// The replacement is used only if it reports remote, and it takes the slot of the
				// player that failed.
				if (audioPlayer.isRemote()) { // sanity check
					LOG.info("MediaPlayerRenderer.onError: prepare async");
					if (oldPlayer == currentPlayer) {
						currentPlayer = audioPlayer;
						currentPlayer.prepareAsync();
					} else {
						nextPlayer = audioPlayer;
						nextPlayer.prepareAsync();
					}
					// True reports the error as handled; false lets the player's default error
					// handling go on.
					return true;
				} else {
					LOG.warning("MediaPlayerRenderer.onError: getMediaPlayerForMimeType returned unsuitable player");
				}
			} catch (org.jupnp.support.avtransport.AVTransportException | IOException e) {
				LOG.warning("MediaPlayerRenderer.onError: getMediaPlayerForMimeType failed: " + e);
			}
		}
		return false; // not handled
	}

	@Override
	public synchronized void onSeekComplete(MediaPlayer mpUnused) {
		// Whatever the state before the seek, the result is PLAYING if the player is playing and
		// STOPPED otherwise.
		LOG.info("MediaPlayerRenderer.onSeekComplete()");
		// there is no PAUSED_SEEKING
		if (currentPlayer.isPlaying())
			setTransportState(TransportState.PLAYING);
		else
			setTransportState(TransportState.STOPPED);

	}
	
	/**
	 * @return Set of allowed actions
	 */
	public synchronized TransportAction[] getTransportActions() {
		TransportInfo info = getTransportInfo();
		TransportState state = info.getCurrentTransportState();

		TransportAction[] actions;
		switch (state) {
		case STOPPED:
			// STOPPED allows only Play.
			actions = new TransportAction[] { TransportAction.Play };
			break;
		case PLAYING:
			// Seek is offered only when the player is ready and reports a positive duration.
			if (currentPlayer == null || !currentPlayer.isReady() || currentPlayer.getDuration() <= 0) {
				// do not allow seek when playing if mediaPlayer is not
				// prepared or duration <= 0
				actions = new TransportAction[] { TransportAction.Stop, TransportAction.Pause};
			} else {
				actions = new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
			}
			break;
		case PAUSED_PLAYBACK:
			actions = new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Play };
			break;
		// TRANSITIONING and any other state return null rather than an empty array.
		default:
			actions = null;
			break;
		}

		return actions;
	}

	public synchronized TransportInfo getTransportInfo() {
		return transportInfo;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public synchronized MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public synchronized boolean isMuted() {
		return muted;
	}
	
	// updates the relative time from the current playback position
	public synchronized PositionInfo getPositionInfo() {
		// Position is 0 while stopped, else the player position in milliseconds divided by 1000;
		// the cached PositionInfo is updated in place and returned.
		long position = getTransportInfo().getCurrentTransportState() == TransportState.STOPPED ? 0 : currentPlayer
				.getCurrentPosition() / 1000;
		positionInfo.setRelTime(org.jupnp.model.ModelUtil.toTimeString(position));
		return positionInfo;
	}

	public synchronized int getVolume() {
		return volume;
	}

	/**
	 * True only when the current player reports a positive duration.
	 */
	public boolean hasDuration() {
		return currentPlayer.getDuration() > 0;
	}
}
