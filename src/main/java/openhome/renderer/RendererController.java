/*
 * Drives a UPnP AV renderer through the OpenHome renderer control interface. The constructor wraps
 * the device in a UPnPAVRenderer and registers this object as the player listener and a
 * TransportListener on the renderer's playlist. setTrack and setNextTrack store the current and
 * next URI and metadata, which a credentials service may rewrite. play, pause and stop send
 * transport actions and then poll until the renderer reports the target state. Renderer callbacks
 * for volume, mute, time and transport state go to single registered listeners. When a playing
 * track stops, handleTransportState moves to the stored next track. Shared state is mostly read
 * and written under the instance monitor.
 */
package openhome.renderer;

import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;

import app.album.PlayQueue.PlayQueueListener;
import timing.Clock;
import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.upnp.avrenderer.UPnPAVRenderer;
import app.upnp.dlna.DlnaProtocols;
import app.upnp.dlna.action.UpnpAction.InterruptedActionException;
import upnp.renderer.OpenHomeServices;
import upnp.renderer.RendererControl;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.jupnp.support.model.TransportAction;

import retrofit.RetrofitError;

import org.jupnp.model.types.ErrorCode;

public class RendererController implements RendererControl, PlayerListener {
	private static final Logger LOGGER = Logger.getLogger(RendererController.class.getName());

	UPnPAVRenderer renderer;
	CredentialsService credentialsService;
	boolean gaplessEnabled;

	/**
	 * getVolume reads this without the lock, so volatile makes writes from onVolumeChange visible
	 * to other threads.
	 */
	volatile long volume;
	volatile boolean muted;

	/**
	 * These are what play sends to the renderer, after any credentials rewrite.
	 */
	String currentUri;
	String currentMetadata;

	/**
	 * Null when no next track is queued. handleTransportState reads these even when they were
	 * never pushed to the renderer.
	 */
	String nextUri;
	String nextMetadata;

	VolumeListener volumeListener;
	TransportStateListener transportListener;
	PlaybackProgressListener positionListener;
	MetadataListener metadataListener;

	/**
	 * The last state recorded by updateTransportState. It is null until the first change is
	 * recorded.
	 */
	Player.TransportState2 transportState;

	TransportListener playlistListener;
	/**
	 * When true, a stop only advances if the renderer's reported track URI matches currentUri.
	 */
	boolean trackAdvanceEnabled;

	PlayingLengthListener lengthListener;

	/**
	 * 0 turns the transcode rewrite off. See the static rewriteMetadataForTranscode for how 1 and
	 * 2 are handled.
	 */
	int transcodeMode = 0;
	boolean convert24BitTo16Bit = false;
	boolean downmixMultichannel = false;
	String replaygainMode = "drop";
	/**
	 * 0 takes L16 and WAV support from the renderer's MIME list, 1 forces WAV, and 2 forces L16.
	 */
	int mimeMode = 0;
	String audioFilter;
	int maxSamplerate = -1;

	final OpenHomeServices.RendererSettings settings;

	public RendererController(org.jupnp.controlpoint.ControlPoint upnpService, org.jupnp.model.meta.Device device, String localIpAddress, OpenHomeServices.RendererSettings settings) throws Exception {
		renderer = new UPnPAVRenderer(upnpService, device, null);
		// Without a playlist the device cannot be driven, so construction fails.
		if (!renderer.hasPlaylist())
			throw new Exception("UPnP AV renderer cannot be controlled. If this is a WMP renderer make sure you enabled remote control in WMP.");

		this.settings = settings;

		if (localIpAddress != null)
			renderer.setIpAddress(localIpAddress);

		renderer.setUseExtendedMetadata(true);
		renderer.setAVTransportEventing(false);
		renderer.addListener(this);

		playlistListener = new TransportListener();
		renderer.getPlaylist().addListener(playlistListener);
		// Listeners are registered before this call, so no playlist callback is missed.
		renderer.setActive(false);

		// Renderer capabilities are read once here and feed every later transcode rewrite.
		maxSamplerate = renderer.getMaxSamplerate();

		convert24BitTo16Bit = !renderer.supports24Bit();
		downmixMultichannel = !renderer.supportsMultichannel();

		// The rewriter is installed only when a decoder exists, because
		// rewriteMetadataForTranscode calls settings.getDecoder() without a null check.
		if (settings != null && settings.getDecoder() != null) {
			renderer.setUriRewriter(new AbstractRenderer.StreamUrlResolver(null) {
				@Override
				public NameValuePair resolveUrl(String playlistURL, String playlistMetadata) {
					return rewriteMetadataForTranscode(playlistURL, playlistMetadata);
				}
			});
		}
	}

	/**
	 * Makes one transport info request with timeout 5000, upper-cases the state name and maps it
	 * to the enum.
	 */
	private Player.TransportState2 getTransportState2() throws org.jupnp.model.action.ActionException {
		String tmp = renderer.getAVTransportService().requestTransportInfo(5000).transportState.toUpperCase(Locale.ROOT);
		return UPnPAVRenderer.stateFromName(tmp);
	}

	/**
	 * Paused reports paused=true. Playing or Transitioning reports paused=false when coming from
	 * Paused, and stopped=false otherwise. Every other state reports stopped=true. For example,
	 * Paused to Playing gives onPausedChanged(false).
	 */
	private void notifyTransportChange(Player.TransportState2 oldState, Player.TransportState2 state) {
		if (transportListener == null)
			return;

		switch (state) {
			default:
				transportListener.onStoppedChanged(true);
				break;
			case Paused:
				transportListener.onPausedChanged(true);
				break;
			case Playing:
			case Transitioning:
				if (oldState == Player.TransportState2.Paused)
					transportListener.onPausedChanged(false);
				else
					transportListener.onStoppedChanged(false);
				break;
		}
	}

	private void logInfo(String msg) {
		LOGGER.info(String.format("%s: %s", renderer.getDisplayName(), msg));
	}

	private void logWarning(String msg) {
		LOGGER.warning(String.format("%s: %s", renderer.getDisplayName(), msg));
	}

	private NameValuePair rewriteMetadataForTranscode(String url, String metadata) {
		return rewriteMetadataForTranscode(renderer, settings.getDecoder(), transcodeMode, mimeMode, convert24BitTo16Bit, downmixMultichannel,
				maxSamplerate, Integer.parseInt("28"), replaygainMode, audioFilter, url, metadata);
	}

	/** The rewrite above, for renderer decoded by decoder as the given settings say (the engine's UPnP AV renderers use it too). */
	public static NameValuePair rewriteMetadataForTranscode(UPnPAVRenderer renderer, BubbleUPnPServer.FFmpegPCMDecodeREST decoder, int transcodeMode, int mimeMode,
			boolean convert24BitTo16Bit, boolean downmixMultichannel, int maxSamplerate, int soxResamplePrecision, String replaygainMode, String audioFilter,
			String url, String metadata) {
		// Returning null tells the caller to keep the original URL and metadata. Every failure
		// path below does the same.
		if (transcodeMode == 0)
			return null;

		DIDLLite didlLite;

		try {
			didlLite = DIDLLite.create(metadata);
		} catch (Exception e) {
			LOGGER.warning("rewriteUrlMetadataFFmpegTranscode: cannot create DIDL: " + e);
			return null;
		}

		if (didlLite.getItems().isEmpty()) {
			LOGGER.warning("rewriteUrlMetadataFFmpegTranscode: no item in DIDL: " + metadata);
			return null;
		}

		// Only the first DIDL item is considered, and non-audio items pass through unchanged.
		DIDLItem didlItem = (DIDLItem) didlLite.getItems().get(0);
		if (!didlItem.isAudio())
			return null;

		Resource resource = didlItem.findResource(url);
		if (resource == null) {
			LOGGER.warning("rewriteUrlMetadataFFmpegTranscode: no resource found");
			return null;
		}

		String contentType;

		try {
			// If the protocol info cannot be parsed, the extension further down falls back to the
			// resource URI.
			contentType = new ProtocolInfo2(resource.getProtocolInfo()).getContentFormat();
		} catch (ProtocolInfoException e) {
			LOGGER.info("rewriteUrlMetadataFFmpegTranscode: " + org.seamless.util.Exceptions.getMessage(e));
			contentType = null;
		}

		List<String> rendererMimeTypes = renderer.getSupportedMimeType();

		FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params = new FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams();

		params.convert24BitTo16Bit = convert24BitTo16Bit;
		params.convertMonoToStereo = true;
		params.downmixMultichannelToStereo = downmixMultichannel;
		params.ext = contentType != null ? MimeTypeUtils.getExtension(contentType) : CommonUtils.extensionOf(resource.getURI());
		params.forcedSamplerate = -1;

		// The renderer's maximum sample rate serves as both the default and the ceiling.
		params.defaultSamplerate = params.maxSamplerate = maxSamplerate;

		params.padEndOfTrack = true;
		params.replaygain = replaygainMode;

		DIDLItem.ReplayGainMetadata replayGainMetadata = didlItem.getReplayGainMetadata();
		if (replayGainMetadata != null) {
			params.forcedTrackGain = replayGainMetadata.trackGain;
			params.trackPeak = replayGainMetadata.peakGain;
		}

		params.audioFilter = audioFilter;
		params.soxResamplePrecision = soxResamplePrecision;

		params.url = url;
		params.itemId = didlItem.getId();

		params.rendererIpAddress = renderer.getIpAddress();
		params.rendererUdn = renderer.getUDN();

		params.supportsL24 = renderer.supportsL24();

		// Any other mimeMode value leaves the two flags as the params object initialised them.
		switch (mimeMode) {
			case 0:
				params.supportsL16 = rendererMimeTypes.contains("audio/l16");
				params.supportsWAV = rendererMimeTypes.contains("audio/wav");
				break;
			case 1:
				params.supportsL16 = false;
				params.supportsWAV = true;
				break;
			case 2:
				params.supportsL16 = true;
				params.supportsWAV = false;
				break;
		}

		FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info;

		try {
			info = decoder.getFFmpegDecodeInfo(params);

			// True when the renderer lists the source type. The check compares in lower case, for
			// example "audio/flac".
			boolean needStreamChange = (contentType != null && rendererMimeTypes.contains(contentType.toLowerCase(Locale.ROOT)));
			// Mode 2 always rewrites. Mode 1 rewrites when the renderer does not list the source
			// type. Other modes rewrite only when the decoder changes the audio. For example, mode
			// 1 with audio/flac listed and unchanged audio returns null.
			if (!info.isAudioChanged && transcodeMode != 2 && (needStreamChange || transcodeMode != 1))
				return null;

			// The resource is changed in place, so toDIDL below serialises the decoded format and
			// the decode URL.
			resource.setProtocolInfo(DlnaProtocols.getProtocolInfo(info.contentType).toString());
			resource.setBitsPerSample((long) info.bitsPerSample);
			resource.setSampleFrequency((long) info.samplerate);
			resource.setNrAudioChannels((long) info.channels);
			resource.setBitrate(info.bytesPerSecond);
			resource.setURI(info.decodeUrl);

		} catch (RetrofitError retrofitError) {
			LOGGER.warning(String.format("rewriteUrlMetadataFFmpegTranscode failed: %s", org.seamless.util.Exceptions.getMessage(retrofitError)));
			return null;
		}

		try {
			return new NameValuePair(info.decodeUrl, didlItem.toDIDL(null));
		} catch (Exception e) {
			LOGGER.warning("rewriteUrlMetadataFFmpegTranscode: toDIDL error: " + e);
			return null;
		}
	}

	/**
	 * Repeated states are ignored. transportState is assigned last, so notifyTransportChange still
	 * sees the previous state.
	 */
	private void updateTransportState(Player.TransportState2 status) {
		if (transportState == status) // always called from synced methods
			return;
		logInfo("TransportState: " + status);

		notifyTransportChange(transportState, status);

		if (metadataListener != null && (status == Player.TransportState2.Playing || status == Player.TransportState2.Stopped))
			metadataListener.onMetadataChanged(currentUri, currentMetadata, status);

		transportState = status;
	}

	/**
	 * Polls every 100 ms, with one transport info request per poll, until the state matches. It
	 * throws InterruptedActionException on interrupt and ActionFailed once the timeout passes.
	 * With 15000 that is about 150 polls plus request time. On success the state is recorded
	 * through updateTransportState.
	 */
	private void waitForTransportState(Player.TransportState2 transportState, int timeout) throws org.jupnp.model.action.ActionException {
		long waitUntil = Clock.now() + timeout;
		logInfo(String.format("waitForTransportState: waiting for %s", transportState));
		while (getTransportState2() != transportState) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new InterruptedActionException(String.format("interrupted waiting for %s", transportState));
			}
			if (Clock.now() > waitUntil) {
				String message = String.format("timeout waiting for %s", transportState);
				logInfo(message);
				throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, message);
			}
		}
		logInfo(String.format("waitForTransportState: done waiting for %s", transportState));

		updateTransportState(transportState);
	}


	@Override
	public boolean isMute() {
		synchronized (this) {
			return muted;
		}
	}


	@Override
	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	/**
	 * Stores the flag that setNextTrack reads as the gapless switch.
	 */
	@Override
	public void setPowerState(boolean state) {
		gaplessEnabled = state;
		logInfo("enabled gapless: " + state);
	}

	/**
	 * The original values are stored first and replaced only if a rewrite is returned. The
	 * selected item is parsed from the original metadata, and a parse failure selects NullItem.
	 */
	@Override
	public void setTrack(String uri, String metadata) {
		synchronized (this) {
			currentUri = uri;
			currentMetadata = metadata;

			NameValuePair p = rewriteMetadata(uri, metadata);
			if (p != null) {
				currentUri = p.key;
				currentMetadata = p.value;
			}

			try {
				DIDLItem item = DIDLItem.fromDIDL(metadata);
				renderer.getPlaylist().setSelectedItem(item);
			} catch (Exception e) {
				renderer.getPlaylist().setSelectedItem(DIDLItem.NullItem);
			}
		}
	}


	@Override
	public long getMaxVolume() {
		return renderer.getMaxVolume();
	}

	/**
	 * Eventing is unsubscribed for the whole sequence and resubscribed in finally, even on
	 * failure. A false toPlay while Paused only resumes. Otherwise it stops, loads currentUri,
	 * waits a per-device delay and plays.
	 */
	@Override
	public void play(boolean toPlay) throws Exception {
		synchronized (this) {
			AVTransportService service = renderer.getAVTransportService();
			try {
				service.unsubscribe();

				// Resuming skips the reload, so the renderer keeps its position.
				if (!toPlay && transportState == Player.TransportState2.Paused) {
					service.play();
					return;
				}

				// If parsing throws, no transport action has been sent yet.
				DIDLItem item = DIDLItem.fromDIDL(currentMetadata);

				try {
					service.stopTransport();
					// A failed stop or stop wait is only logged, and loading the URI still goes
					// ahead.
					waitForTransportState(Player.TransportState2.Stopped, 15000);
				} catch (org.jupnp.model.action.ActionException e) {
					String errorMessage = e.getMessage();
					// -1 means no error code is appended.
					if (e.getErrorCode() != -1)
						errorMessage += String.format(Locale.ROOT, " (code: %d)", e.getErrorCode());
					logWarning("play: Stop action failed: " + errorMessage);
				}

				renderer.doSetAVTransportURI(item, currentUri, null, false);

				int waitBeforePlay;
				// The delay is 0 ms, a device constant, 1000 ms or 100 ms, depending on what the
				// renderer reports itself to be.
				if (renderer.isBubbleUPnPRenderer())
					waitBeforePlay = 0;
				else if (renderer.isXbox360())
					waitBeforePlay = UPnPAVRenderer.xbox360PlayDelayMs;
				else if (renderer.isSonyBluRayPlayer())
					waitBeforePlay = 1000;
				else
					waitBeforePlay = 100;

				if (waitBeforePlay > 0) {
					logInfo(String.format("play: waiting %s ms...", waitBeforePlay));
					try {
						Thread.sleep(waitBeforePlay);
					} catch (InterruptedException e) {
						throw new InterruptedActionException("play: delay interrupted");
					}
				}

				service.play();
				waitForTransportState(Player.TransportState2.Playing, 15000);
			} finally {
				service.subscribe();
			}
		}
	}

	@Override
	public String getTrackUri() {
		return renderer.getUDN();
	}

	@Override
	public int getFlags() {
		return 0xffff;
	}

	@Override
	public long getVolume() {
		return volume;
	}


	/**
	 * The values are always stored and rewritten. They are pushed to the renderer only when
	 * gapless is on, the renderer supports a next item and the next URI differs from the current
	 * one. A null URI clears the renderer's next item with a null item.
	 */
	@Override
	public void setNextTrack(String uri, String metadata) {
		synchronized (this) {
			nextUri = uri;
			nextMetadata = metadata;

			if (nextUri != null) {
				NameValuePair p = rewriteMetadata(uri, metadata);
				if (p != null) {
					nextUri = p.key;
					nextMetadata = p.value;
				}
			}

			if (gaplessEnabled) {
				if (!renderer.supportsSetNextPlayItem())
					return;

				if (currentUri != null && currentUri.equals(nextUri))
					return;
			} else
				return;

			DIDLItem nextItem = null;

			if (nextUri != null && nextMetadata != null) {
				try {
					nextItem = DIDLItem.fromDIDL(nextMetadata);
				} catch (Exception e) {
					LOGGER.warning("failed to create DIDL item: " + e);
					return;
				}

				// Only music items are queued on the renderer. Others stay stored for a
				// non-gapless advance.
				if (nextItem.getUpnpClassId() != DIDLItem.ITEM_MUSIC)
					return;
			}

			try {
				renderer.setNextPlayItem(nextItem, nextUri);
			} catch (org.jupnp.model.action.ActionException e) {
				LOGGER.warning("setNextPlayItem failed: " + e);
			}
		}
	}


	/**
	 * The value is cast to int. The volume field changes only when onVolumeChange reports back.
	 */
	@Override
	public void setVolume(long vol) throws Exception {
		renderer.setVolume((int) vol);
	}

	/**
	 * Each listener setter fills a single slot and replaces any earlier listener.
	 */
	@Override
	public void addLengthListener(PlayingLengthListener playingLengthListener) {
		this.lengthListener = playingLengthListener;
	}


	@Override
	public void addVolumeListener(VolumeListener volumeListener) {
		this.volumeListener = volumeListener;
	}

	@Override
	public void addProgressListener(PlaybackProgressListener playbackProgressListener) {
		this.positionListener = playbackProgressListener;
	}

	@Override
	public void addMetadataListener(MetadataListener metadataListener) {
		this.metadataListener = metadataListener;
	}


	@Override
	public void addStateListener(TransportStateListener transportStateListener) {
		this.transportListener = transportStateListener;
	}


	@Override
	public void notifyLongOperation(int code, boolean flag, Object arg) {
	}


	@Override
	public String getTransportState() {
		return renderer.getProtocolInfo();
	}

	@Override
	public void onAudioTrackIndexChange(int index) {
	}

	@Override
	public void onAudioTrackListChange(List<MediaTrack> list) {
	}

	@Override
	public void onCredentialStatusChanged(String id, DavaarCredentialsService.Status status) {

	}

	@Override
	public void onDIDLParseException(BadXmlException badXmlException) {
	}

	/**
	 * Stored and forwarded under the lock, so isMute and listener calls see the same order.
	 */
	@Override
	public void onMuteChange(boolean mute) {
		synchronized (this) {
			muted = mute;
			if (volumeListener != null)
				volumeListener.onMuteChanged(mute);
		}
	}

	@Override
	public void onPlayingItemDetailsChange(InfoService.Details details) {

	}

	@Override
	public void onPlayingItemMetatextChange(DIDLItem didlItem) {

	}

	@Override
	public void onRepeatChange(boolean repeat) {

	}

	@Override
	public void onShuffleChange(boolean shuffle) {

	}

	@Override
	public void onSourceChange(Source source, Player player) {

	}

	@Override
	public void onStandbyChange(boolean standby) {

	}

	@Override
	public void onSubtitleIndexChange(int index) {

	}

	@Override
	public void onSubtitleListChange(List<MediaTrack> list) {

	}

	/**
	 * The length goes to both the position listener and the length listener when both are set.
	 */
	@Override
	public void onTimeChange(long timeSecs, long lengthSecs) {
		synchronized (this) {
			if (positionListener != null) {
				positionListener.OnPlayingPositionChanged(timeSecs);
				positionListener.OnPlayingLengthChanged(lengthSecs);
			}

			if (lengthListener != null)
				lengthListener.OnPlayingLengthChanged(lengthSecs);
		}
	}

	@Override
	public void onTransportActionsChange(TransportAction[] transportActions) {

	}

	@Override
	public void onVideoTrackListChange(List<MediaTrack> list) {

	}


	@Override
	public void onVolumeChange(long vol) {
		synchronized (this) {
			volume = vol;
			if (volumeListener != null)
				volumeListener.onVolumeChanged(volume);
		}
	}

	/**
	 * Follows the same unsubscribe, act, wait and resubscribe pattern as play.
	 */
	@Override
	public void pause() throws org.jupnp.model.action.ActionException {
		synchronized (this) {
			try {
				renderer.getAVTransportService().unsubscribe();

				renderer.pause();
				waitForTransportState(Player.TransportState2.Paused, 15000);
			} finally {
				renderer.getAVTransportService().subscribe();
			}
		}
	}

	public void setActive(boolean active) {
		if (active)
			renderer.setActive(false);
		else
			renderer.setInactive();
	}

	@Override
	public void seek(long timeSecs) throws Exception {
		renderer.seek(timeSecs);
	}

	@Override
	public void setMute(boolean mute) throws Exception {
		renderer.setMute(mute);
	}

	/**
	 * Marks the renderer inactive and detaches both listeners registered in the constructor.
	 */
	@Override
	public void shutdown() {
		if (renderer == null)
			return;

		renderer.setInactive();
		renderer.getPlaylist().removeListener(playlistListener);
		renderer.removeListener(this);
	}

	@Override
	public void stop() throws org.jupnp.model.action.ActionException {
		synchronized (this) {
			try {
				renderer.getAVTransportService().unsubscribe();
				renderer.getAVTransportService().stopTransport();
				waitForTransportState(Player.TransportState2.Stopped, 15000);
			} finally {
				renderer.getAVTransportService().subscribe();
			}
		}
	}

	/**
	 * Only a Stopped state that follows Playing or Transitioning can trigger an advance. Every
	 * other change is just recorded.
	 */
	protected void handleTransportState(Player.TransportState2 newTransportState) {
		synchronized (this) {
			if (newTransportState == transportState)
				return;

			if (newTransportState == Player.TransportState2.Stopped &&
					(transportState == Player.TransportState2.Playing || transportState == Player.TransportState2.Transitioning)) {
				AVTransportService.PositionInfo _positionInfo = renderer.getPositionInfo();
				boolean shouldTrackAdvance = true;

				// With advance checking on, a null PositionInfo or a null trackURI still advances.
				// A mismatching trackURI blocks the advance.
				if (trackAdvanceEnabled) {
					if (_positionInfo == null) {
						shouldTrackAdvance = true;
						logInfo("track advance enabled: null PositionInfo");
					} else {
						if (_positionInfo.trackURI != null)
							shouldTrackAdvance = _positionInfo.trackURI.equals(currentUri);
						else {
							shouldTrackAdvance = true;
							logInfo("track advance enabled: null trackURI");
						}
					}
				}

				if (!shouldTrackAdvance) {
					// _positionInfo is non-null here, because only a non-null mismatching trackURI
					// sets shouldTrackAdvance to false.
					logInfo(String.format("track advance disabled: %s != %s", _positionInfo.trackURI, currentUri));
				} else if (nextUri != null) {
					// The next item becomes current before playing, so play loads it.
					setTrack(nextUri, nextMetadata);

					// gapless change: nextURI has already started playing
					if (renderer.isGaplessTransportStateChange()) {
						LOGGER.info("gapless TransportState change");
						if (transportListener != null)
							transportListener.onTrackAdvance();
					} else {
						// The next slot is cleared before playing, and with gapless on this sends
						// a null next item to the renderer.
						setNextTrack(null, null);

						try {
							logInfo("playing next item");
							// The monitor is re-entrant, so play can lock again while it is held.
							// On failure the code falls through and records Stopped.
							play(true);

							if (transportListener != null)
								transportListener.onTrackAdvance();

							// Returning skips updateTransportState here, because
							// waitForTransportState inside play has already recorded
							// Playing, so Stopped is never reported for a successful advance.
							return;
						} catch (Exception e) {
							logWarning(String.format("cannot play next item: %s: %s", currentUri, e.getMessage()));
						}
					}
				} else
					logInfo("no next item to play");
			}

			updateTransportState(newTransportState);
		}
	}

	/**
	 * Returns null when no credentials service is set or the rewrite action fails, and callers
	 * then keep the original values.
	 */
	NameValuePair rewriteMetadata(String uri, String metadata) {
		if (credentialsService == null)
			return null;
		try {
			return credentialsService.rewriteUrlMetadata(renderer, uri, metadata);
		} catch (org.jupnp.model.action.ActionException e) {
			LOGGER.severe("FIXME: " + e);
			return null;
		}
	}

	/**
	 * Playlist state callbacks go to handleTransportState, which takes the controller's lock.
	 */
	class TransportListener extends PlayQueueListener {
		@Override
		public void onStateChanged(Player.TransportState2 transportState) {
			handleTransportState(transportState);
		}
	}

}
