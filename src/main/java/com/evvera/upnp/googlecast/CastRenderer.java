/*
 * Bridges UPnP AVTransport and RenderingControl actions to a Google Cast receiver. The public
 * synchronized methods are the action entry points: they connect the platform sender on demand and
 * turn play, pause, seek, stop, volume and mute into receiver or sender calls. Launching or
 * joining the receiver is asynchronous. play() starts a ReceiverLauncher and returns, and the
 * launcher's onResult later stores the receiver, subscribes to its status and close events, then
 * loads the current item. Receiver status events drive the UPnP transport state, and while playing
 * a one-second poll refreshes the reported position. Shared state is guarded by the CastRenderer
 * monitor, which the callbacks take again, and state changes are pushed to the two LastChange
 * objects as evented values.
 */
package com.evvera.upnp.googlecast;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.Resource;
import com.evvera.castv2.session.DefaultMediaReceiver;
import com.evvera.castv2.session.PlatformSender;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.ValueCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import timing.Clock;
import app.audio.CommonUtils;
import app.audio.HttpUtils;
import app.audio.UrlEncoder;
import cz.msebera.android.httpclient.client.HttpClient;
import upnp.renderer.OpenHomeServices.RendererSettings;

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

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;

import static org.jupnp.model.ModelUtil.fromTimeString;
import static org.jupnp.model.ModelUtil.toTimeString;

public class CastRenderer
{
    private static final Logger LOG = Logger.getLogger(CastRenderer.class.getName());

    /**
     * Constant names must match the receiver's playerState strings exactly, since onPlayerStatus
     * resolves them with valueOf; BUFFERING is treated as PLAYING there.
     */
    private enum PlayerState
    {
        IDLE, BUFFERING, PLAYING, PAUSED, UNKNOWN
    }

    /**
     * Called by ErrorListener after the disconnect has run, while the renderer monitor is still
     * held.
     */
    public interface ErrorCallback
    {
        void onPlatformError();
    }

    /**
     * Every evented value is recorded under this constant instance 0.
     */
    private final UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(0L);
    private final String udn;
    private final String deviceName;
    private final String host;
    private final int port;
    /**
     * Queried again on each use (constructor, loadMedia, setAVTransportURI), so transcoding and
     * duration probing follow whatever the supplier returns at that moment; a null result turns
     * both off.
     */
    private final java.util.function.Supplier<BubbleUPnPServer> server;
    private final String appId;
    private final HttpClient httpClient;
    /**
     * When non-null, passed to UrlEncoder.replaceHostPort to rewrite the media and album-art URLs
     * before they go to the receiver.
     */
    private final String transcodeFormat;
    private final LastChange transportEvents;
    private final LastChange renderingEvents;
    /**
     * Top of the UPnP volume scale; 0..maxVolume maps linearly onto the receiver's 0.0..1.0 level.
     */
    private final int maxVolume;
    /**
     * When false, setAVTransportURI rejects mime types AudioFormats does not know, with video/mp4
     * as the one extra type accepted.
     */
    private final boolean allowAnyMimeType;

    private final PlatformSender castClient;
    /**
     * True between a successful connect() and disconnect(); listeners and launcher callbacks check
     * it to drop events that arrive after a disconnect.
     */
    private boolean connected;
    /**
     * Set only by ReceiverLauncher.onResult and cleared by disconnect or onClose; callbacks
     * compare their captured receiver with it to ignore a replaced session.
     */
    private DefaultMediaReceiver receiver;
    private DIDLItem currentItem;
    /**
     * Resolved in setAVTransportURI; loadMedia maps it to a file extension to decide on
     * transcoding.
     */
    private String mimeType;
    private RendererSettings mediaProxy;
    /**
     * Decided anew by each setAVTransportURI call; loadMedia and its album-art step consult it.
     */
    private boolean proxying;

    private TransportInfo transportInfo = new TransportInfo(TransportState.STOPPED);
    private PositionInfo positionInfo = new PositionInfo();
    private MediaInfo mediaInfo = new MediaInfo();
    /**
     * Playback position in seconds from the receiver poll; reset to 0 whenever the state changes
     * into STOPPED.
     */
    private double currentTime;
    private int volume;
    private boolean muted;

    private ErrorCallback errorCallback;

    /**
     * Both listeners are recreated on every connect so disconnect unsubscribes exactly the
     * instances that were subscribed.
     */
    ErrorListener errorListener;
    VolumeListener statusListener;
    /**
     * Non-null while a launch or join is pending; it blocks a second one and is cleared by the
     * launcher's onResult or by disconnect.
     */
    private ReceiverLauncher launcher;
    /**
     * Clock time of the last close into STOPPED; play() refuses to start within 5000 of it.
     */
    private long lastCloseTime;

    /**
     * Only builds the sender; no connection is opened until an action calls connect(). The server
     * supplier is queried here solely to log whether transcoding is available.
     */
    public CastRenderer(String udn, String host, int port, String deviceName,
                        boolean highVolumeRange, String appId, java.util.function.Supplier<BubbleUPnPServer> server, HttpClient httpClient,
                        String transcodeFormat, boolean allowAnyMimeType,
                        LastChange transportEvents, LastChange renderingEvents)
    {
        castClient = new PlatformSender();

        this.udn = udn;
        this.deviceName = deviceName;
        this.host = host;
        this.port = port;
        this.server = server;
        this.appId = appId;
        this.httpClient = httpClient;
        this.transcodeFormat = transcodeFormat;
        this.allowAnyMimeType = allowAnyMimeType;

        logInfo(String.format("transcoding support %s", server.get() == null ? "disabled" : "enabled"));
        this.transportEvents = transportEvents;
        this.renderingEvents = renderingEvents;

        // With highVolumeRange true there are 50 steps, so UPnP volume 25 is sent as level 0.5.
        maxVolume = highVolumeRange ? 50 : 20;
    }

    /**
     * Does nothing when not connected. Listeners are unsubscribed before closing so late events
     * cannot reach this renderer, the receiver session is optionally stopped, and the state is
     * forced to STOPPED with postClosing set, which starts play()'s cooldown. Clearing launcher
     * and connected means a pending launch result is discarded by its connected check.
     */
    private synchronized void disconnect(boolean closeReceiver)
    {
        if (!connected)
            return;
        logInfo("disconnecting...");
        castClient.unsubscribe("error", errorListener);
        castClient.unsubscribe("status", statusListener);

        if (closeReceiver && receiver != null)
            castClient.stopSession(receiver, null);
        receiver = null;

        castClient.close();

        setTransportState(TransportState.STOPPED, true);

        launcher = null;

        connected = false;
        logInfo("disconnected");
    }

    /**
     * fail() always throws, so callers may use receiver freely once this returns.
     */
    private void checkReady() throws org.jupnp.support.avtransport.AVTransportException
    {
        if (!connected)
            fail("not connected to device", null);
        if (receiver == null)
            fail("receiver not launched", null);
    }

    private String formatMessage(String message)
    {
        return String.format("%s: %s", deviceName, message);
    }


    /**
     * Keeps the first non-null result from three sources in order: the DIDL resource's
     * protocolInfo content format, an HTTP Content-Type lookup with a 10000 timeout, then the URL
     * path extension. A parse or IO failure only logs and falls through to the next source; null
     * is returned when all three fail.
     */
    private String resolveMimeType(URI uri, Resource resource)
    {
        String mimeType = null;
        if (resource != null) {
            try {
                mimeType = new ProtocolInfo2(resource.getProtocolInfo()).getRawContentFormat();
                logInfo("got mime-type from protocolInfo");
            } catch (Exception e) {
                logWarning("bad protocolInfo: " + resource.getProtocolInfo());
            }
        }

        if (mimeType == null) {
            try {
                mimeType = HttpUtils.getContentType(httpClient, uri.toString(), null, 10000);
                logInfo("got mime-type from Content-Type header");
            } catch (IOException e) {
                logWarning("failed to get mime-type from Content-Type header: " + e);
            }
        }
        if (mimeType == null) {
            String path = uri.getPath();
            if (path != null) {
                String extension = CommonUtils.extensionOf(path);
                if (extension != null) {
                    mimeType = AudioFormats.getMimeByExtension(extension);
                    logInfo("got mime-type from URL path extension");
                }
            }
        }

        return mimeType;
    }

    /**
     * Needs a launched receiver and a current item; called from play() and after a launch
     * completes. Builds the load request from the stored URI, possibly transcoded and
     * host-rewritten, a content type from the item's class, a BUFFERED stream type, metadata and
     * the duration. The load is not awaited; its effect arrives later through status events.
     */
    private void loadMedia()
    {
        String realUrl = mediaInfo.getCurrentURI();
        // the Chromecast settings' server as they are now
        BubbleUPnPServer server = this.server.get();

        if (proxying)
        {
            mediaProxy.buildStreamUrl(realUrl, currentItem.getUpnpClassId(), null, null);
        }

        // Audio is routed through the server's transcode URL unless the resolved extension is mp3,
        // which is sent unchanged; the source extension and the multichannel and passthrough
        // preferences are passed along.
        if (server != null && currentItem.isAudio()) {
            String extension = AudioFormats.getExtensionByMime(mimeType);
            if (extension == null) {
                logWarning("failed to infer an extension from: " + mimeType);
            } else {
                if (!"mp3".equals(extension))
                    realUrl = server.buildTranscodeUrl(udn, currentItem.getId(), realUrl, extension, com.evvera.android.bubbleupnp.ChromecastPrefsActivity.isPreserveMultichannelAudio(),
                            com.evvera.android.bubbleupnp.ChromecastPrefsActivity.isAc3PassthroughEnabled(), com.evvera.android.bubbleupnp.ChromecastPrefsActivity.isEac3PassthroughEnabled(), false, null, false, true, null, null);
            }
        }

        // Runs after transcoding, so a transcode URL is host-rewritten as well.
        if (transcodeFormat != null)
            realUrl = UrlEncoder.replaceHostPort(realUrl, transcodeFormat, 0, true);

        Map<String, Object> request = new HashMap<String, Object>();

        int metadataType;
        String contentType;
        // Class ids other than ITEM_VIDEO and ITEM_IMAGE are sent as audio.
        switch (currentItem.getUpnpClassId()) {
            case DIDLItem.ITEM_VIDEO:
                metadataType = 1;
                contentType = "video/*";
                break;
            case DIDLItem.ITEM_IMAGE:
                metadataType = 4;
                contentType = "image/*";
                break;
            default:
                metadataType = 3;
                contentType = "audio/*";
        }


        request.put("contentId", realUrl);
        request.put("contentType", contentType);
        request.put("streamType", "BUFFERED");

        Map metadata = new HashMap();
        metadata.put("metadataType", metadataType);
        metadata.put("title", currentItem.getTitle());
        if (currentItem.isAudio()) {
            metadata.put("songName", currentItem.getTitle());
            metadata.put("artist", currentItem.getArtist());
            metadata.put("albumArtist", currentItem.getAlbumArtist());
            metadata.put("albumName", currentItem.getAlbum());
            if (currentItem.getComposer() != null)
                metadata.put("composer", currentItem.getComposer());

            if (currentItem.getOriginalTrackNumber() > 0)
                metadata.put("trackNumber", currentItem.getOriginalTrackNumber());

            // Only the year is known, so it is sent as January 1 of that year, e.g. 1999 becomes
            // 1999-01-01.
            if (currentItem.getYear() != null)
                metadata.put("releaseDate", String.format("%s-01-01", currentItem.getYear()));
        }

        String albumArtURI = currentItem.getAlbumArtURI();
        if (transcodeFormat != null)
            albumArtURI = UrlEncoder.replaceHostPort(albumArtURI, transcodeFormat, 0, true);
        if (albumArtURI != null)
        {
            if (proxying)
            {
                mediaProxy.buildStreamUrl(albumArtURI, 102, null, null);
            }

            Map albumArt = new HashMap();
            albumArt.put("url", albumArtURI);
            metadata.put("images", Collections.singletonList(albumArt));
        }

        // fromTimeString turns the stored duration string into seconds, e.g. 0:03:30 gives 210; a
        // zero, unknown duration is left out of the request.
        long duration = fromTimeString(mediaInfo.getMediaDuration());
        if (duration > 0)
            request.put("duration", duration);

        request.put("metadata", metadata);

        logInfo(String.format("loading url=%s metadata=%s...", realUrl, metadata));
        // The null callback means a load failure is not reported here.
        receiver.load(request, null);
    }

    private void logInfo(String message)
    {
        LOG.info(formatMessage(message));
    }

    private void logWarning(String message)
    {
        LOG.warning(formatMessage(message));
    }

    /**
     * Records the values under instanceId in the shared AVTransport LastChange.
     */
    private void notifyTransportEvents(org.jupnp.support.lastchange.EventedValue... eventedValues)
    {
        transportEvents.setEventedValue(instanceId,  eventedValues);
    }

    /**
     * Records the values under instanceId in the shared RenderingControl LastChange.
     */
    private void notifyRenderingEvents(org.jupnp.support.lastchange.EventedValue... eventedValues)
    {
        renderingEvents.setEventedValue(instanceId,  eventedValues);
    }

    /**
     * Always throws ACTION_FAILED after logging, with the cause when one is given, so code after a
     * fail() call runs only when its condition was false.
     */
    private void fail(String message, Throwable e) throws org.jupnp.support.avtransport.AVTransportException
    {
        if (e == null)
            logWarning(message);
        else
            logWarning(String.format("%s: %s", message, e));
        throw new org.jupnp.support.avtransport.AVTransportException(ErrorCode.ACTION_FAILED.getCode(), message, e);
    }

    /**
     * Entering STOPPED from another state zeroes the position, and with postClosing set it also
     * stamps lastCloseTime for play()'s cooldown. The state and allowed actions are evented on
     * every call, even when unchanged.
     */
    private void setTransportState(TransportState newState, boolean postClosing)
    {
        TransportState oldState = transportInfo.getCurrentTransportState();
        logInfo("Current state is: " + oldState + ", changing to new state: " + newState);

        if (newState != oldState) {
            if (newState == TransportState.STOPPED) {
                currentTime = 0;
                if (postClosing)
                    lastCloseTime = Clock.now();
            }
        }

        transportInfo = new TransportInfo(newState);
        notifyTransportEvents(
            new AVTransportVariable.TransportState(newState),
            new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions())
        );
    }

    /**
     * Lets RenderingControl actions reuse connect() by rethrowing an AVTransport failure with the
     * same code, message and cause.
     */
    private void connectForRenderingControl() throws org.jupnp.support.renderingcontrol.RenderingControlException
    {
        try {
            connect();
        } catch (org.jupnp.support.avtransport.AVTransportException e) {
            throw new org.jupnp.support.renderingcontrol.RenderingControlException(e.getErrorCode(), e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns at once while connected. connected is set only after both subscriptions succeed; on
     * failure fail() throws and the flag stays false, so the next action retries.
     */
    private void connect() throws org.jupnp.support.avtransport.AVTransportException
    {
        if (connected)
            return;
        try {
            logInfo("connecting to platform...");
            castClient.connect(host, port);
            errorListener = new ErrorListener();
            statusListener = new VolumeListener();
            castClient.subscribe("error", errorListener);
            castClient.subscribe("status", statusListener);
            connected = true;
            logInfo("platform connected");
        } catch (KeyManagementException | NoSuchAlgorithmException | IOException e) {
            fail("failed to connect to Google Cast device", e);
        }
    }

    /**
     * Always stops the receiver session as well as closing the connection.
     */
    private void disconnectAfterError()
    {
        disconnect(true);
    }

    /**
     * Only STOPPED, PLAYING and PAUSED_PLAYBACK have action lists; any other state yields null.
     * PLAYING is the only state offering Seek, and PAUSED_PLAYBACK lists Pause alongside Play and
     * Stop.
     */
    public synchronized TransportAction[] getCurrentTransportActions()
    {
        TransportAction[] allowedActions;
        switch (transportInfo.getCurrentTransportState()) {
            case STOPPED:
                allowedActions = new TransportAction[]{ TransportAction.Play};
                break;
            case PLAYING:
                allowedActions = new TransportAction[]{ TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                break;
            case PAUSED_PLAYBACK:
                allowedActions = new TransportAction[]{ TransportAction.Stop, TransportAction.Pause, TransportAction.Play};
                break;
            default:
                allowedActions = null;
        }
        return allowedActions;
    }

    public synchronized TransportInfo getTransportInfo()
    {
        return transportInfo;
    }

    public int getMaxVolume()
    {
        return maxVolume;
    }

    public synchronized MediaInfo getMediaInfo()
    {
        return mediaInfo;
    }

    public synchronized boolean isMuted()
    {
        return muted;
    }

    /**
     * Refreshes RelTime from the polled position first; e.g. currentTime 75.9 is truncated to 75
     * seconds.
     */
    public synchronized PositionInfo getPositionInfo()
    {
        positionInfo.setRelTime(toTimeString((long)currentTime));
        return positionInfo;
    }

    public synchronized int getVolume()
    {
        return volume;
    }

    /**
     * Acts only when PLAYING and otherwise returns quietly, without checking the connection. The
     * transport state changes later, when the receiver's status event reports PAUSED.
     */
    public synchronized void pause() throws org.jupnp.support.avtransport.AVTransportException
    {
        logInfo("pause()");

        if (transportInfo.getCurrentTransportState() != TransportState.PLAYING) {
            logInfo("not pausing renderer not playing");
            return;
        }

        checkReady();

        receiver.pause(null);
    }

    /**
     * After its guards this either launches the receiver and returns (media loads when the launch
     * completes), resumes a paused receiver, or loads the current item. It fails when there is no
     * item, within 5000 of the last close, or while a launch is pending.
     */
    public synchronized void play() throws org.jupnp.support.avtransport.AVTransportException
    {
        logInfo("play()");

        if (currentItem == null)
            fail("No item to play", null);

        // This local shadows the position field; it holds Clock time for the cooldown check.
        long currentTime = Clock.now();

        if (currentTime - lastCloseTime < 5000) {
            fail("play disabled due to recent close", null);
        }

        connect();

        if (receiver == null) {
            if (launcher != null)
                fail("launch receiver already in progress", null);

            logInfo("launch receiver...");
            launcher = new ReceiverLauncher();
            castClient.launch(appId, DefaultMediaReceiver.class, launcher);
            return;
        }

        if (transportInfo.getCurrentTransportState() == TransportState.PAUSED_PLAYBACK) {
            receiver.play(null);
            return;
        }

        loadMedia();
    }

    /**
     * Converts milliseconds to fractional seconds for the receiver, e.g. 90500 is sent as 90.5
     * while the log shows 90.
     */
    public synchronized void seek(int millis) throws org.jupnp.support.avtransport.AVTransportException
    {
        checkReady();
        logInfo(String.format(Locale.ROOT, "seeking to %ds...", millis / 1000));
        receiver.seek(millis / 1000d, null);
    }

    /**
     * Parses the first DIDL item, falling back to NullItem with empty metadata, then resolves and
     * checks the mime type, stores item, mime type, media and position info, and events the new
     * URI and metadata. The receiver is not contacted; play() later loads what is stored here.
     * Nothing is assigned before the mime check, so a rejected URI leaves the previous item in
     * place.
     */
    public synchronized void setAVTransportURI(URI uri, String uriMetaData) throws Exception
    {
        logInfo(String.format("setAVTransportURI: uri=%s, metadata=%s", uri, uriMetaData));

        if (uriMetaData == null)
            uriMetaData = "";
        else
            uriMetaData = CommonUtils.fixBadEntities(uriMetaData);

        DIDLItem item = DIDLUtils.parseFirstItem(uriMetaData);
        if (item == null) {
            item = DIDLItem.NullItem;
            uriMetaData = "";
        }

        // Null when no resource of the item matches the URI; resolveMimeType then skips
        // protocolInfo and the duration stays 0.
        Resource resource = item.getResourceFromURI(uri.toString());
        String mimeType = resolveMimeType(uri, resource);
        logInfo("mime-type: " + mimeType);

        if (!allowAnyMimeType && !AudioFormats.isKnownMime(mimeType) && !"video/mp4".equals(mimeType)) {
            throw new org.jupnp.support.avtransport.AVTransportException(org.jupnp.support.avtransport.AVTransportErrorCode.ILLEGAL_MIME_TYPE,
                            String.format("Invalid mime-type: %s. Only audio formats are supported", mimeType));
        }

        currentItem = item;
        this.mimeType = mimeType;
        long mediaDuration = 0;
        BubbleUPnPServer server = this.server.get();

        // For music items without a positive duration, and only when a server is available, the
        // server probes the stream and the result is rounded up, e.g. 183.2 becomes 184; a probe
        // IO failure leaves 0.
        if (resource != null) {
            mediaDuration = (int)resource.getDuration();
            if (mediaDuration <= 0 && currentItem.getUpnpClassId() == DIDLItem.ITEM_MUSIC && server != null) {
                logInfo("probing track duration...");
                try {
                    mediaDuration = (long)Math.ceil(server.getProbeInfo(uri.toString(), AudioFormats.getExtensionByMime(mimeType), 5000).getFormat().duration);
                    logInfo(String.format(Locale.ROOT, "got track duration: %ds", mediaDuration));

                } catch (IOException e) {
                    logWarning("failed to probe track duration: " + e);
                }
            }
        }

        // Negative durations are stored as 0, which loadMedia then leaves out of the request.
        if (mediaDuration < 0)
            mediaDuration = 0;

        mediaInfo = new MediaInfo(uri.toString(), uriMetaData, new UnsignedIntegerFourBytes(1L), toTimeString(mediaDuration), StorageMedium.NETWORK);
        positionInfo = new PositionInfo(1L, uriMetaData, uri.toString());
        positionInfo.setTrackDuration(toTimeString(mediaDuration));

        notifyTransportEvents(
            new AVTransportVariable.AVTransportURI(uri),
            new AVTransportVariable.CurrentTrackURI(uri),
            new AVTransportVariable.AVTransportURIMetaData(uriMetaData),
            new AVTransportVariable.CurrentTrackMetaData(uriMetaData)
        );

        // Proxying applies only when a proxy is set and the current UPnP request came from the
        // same device or from an app client.
        proxying = (mediaProxy != null) && (org.jupnp.protocol.sync.ReceivingActionContext.isSameDeviceRequest() || org.jupnp.protocol.sync.ReceivingActionContext.isAppClientRequest());
        logInfo("should proxy: " + proxying);
    }

    /**
     * Connects on demand; the muted field changes only when VolumeListener sees the sender's
     * status event.
     */
    public synchronized void setMute(boolean desiredMute) throws org.jupnp.support.renderingcontrol.RenderingControlException
    {
        logInfo("setMute(): " + desiredMute);
        connectForRenderingControl();
        castClient.setMuted(desiredMute, null);
    }

    /**
     * Out-of-range values are logged and dropped, not reported as errors. The value is sent as a
     * fraction, e.g. with maxVolume 20, volume 5 sends 0.25; the volume field is updated later by
     * VolumeListener.
     */
    public synchronized void setVolume(int newVolume) throws org.jupnp.support.renderingcontrol.RenderingControlException
    {
        if (newVolume < 0 || newVolume > maxVolume) {
            logWarning(String.format(Locale.ROOT, "setVolume(): ignoring bogus volume value: %d (max: %d)",
                    newVolume, maxVolume));
            return;
        }
        logInfo("setVolume(): " + newVolume);
        connectForRenderingControl();
        castClient.setVolume(newVolume / (double)maxVolume, null);
    }

    public synchronized void shutdown(boolean closeReceiver)
    {
        logInfo("shutdown");
        disconnect(closeReceiver);
    }

    /**
     * Ignored unless PLAYING or PAUSED_PLAYBACK. postClosing is false here, so a user stop does
     * not start play()'s cooldown.
     */
    public synchronized void stop() throws IllegalStateException, org.jupnp.support.avtransport.AVTransportException
    {
        logInfo("stop()");
        TransportState state = transportInfo.getCurrentTransportState();
        if (state != TransportState.PLAYING && state != TransportState.PAUSED_PLAYBACK)
            return;

        // state becomes STOPPED even if not connected
        setTransportState(TransportState.STOPPED, false);
        // Runs after the state change, so a failure here still leaves the UPnP side in STOPPED.
        checkReady();
        receiver.stop(null);
    }

    /**
     * Connects, then asks the device for its running sessions and joins one running appId through
     * a ReceiverLauncher instead of launching anew. An error, an empty list or no match
     * disconnects and stops the receiver session. Returns before the answer arrives.
     */
    public synchronized void tryJoin() throws org.jupnp.support.avtransport.AVTransportException
    {
        connect();
        logInfo("tryJoin: attempting to join receiver...");
        castClient.getSessions(new ResultCallback<List<Map>>() {

            @Override
            protected void onResult(Exception error, List<Map> sessions) {
                if (error != null) {
                    logWarning("tryJoin: failed to get status: " + error);
                    disconnectAfterError();
                    return;
                }

                if (sessions == null || sessions.isEmpty()) {
                    logWarning("tryJoin: no application found");
                    disconnectAfterError();
                    return;
                }

                // The answer arrives asynchronously, so the monitor is taken here and connected
                // and launcher are checked again, since a disconnect or play() may have run
                // meanwhile.
                synchronized (CastRenderer.this) {
                    if (!connected) {
                        logWarning("tryJoin: platorm disconnected");
                        return;
                    }
                    if (launcher != null) {
                        logWarning("tryJoin: launch receiver already in progress");
                        return;
                    }

                    for (Map session : sessions) {
                        if (appId.equals(session.get("appId"))) {
                            logInfo("tryJoin: joining running receiver...");
                            launcher = new ReceiverLauncher();
                            castClient.createSession(session, DefaultMediaReceiver.class, launcher);

                            return;
                        }
                    }

                    logInfo("tryJoin: receiver not running, not joining");
                    disconnectAfterError();
                }

            }
        });
    }

    /**
     * Completes a launch or join and then handles that receiver's events: status events drive the
     * transport state, the close event clears it, and its own single-thread executor polls the
     * position while playing. Each instance keeps its own receiver, so events from a replaced
     * session are ignored.
     */
    class ReceiverLauncher extends ResultCallback<DefaultMediaReceiver>
    {
        ScheduledFuture<?> pollTask;
        ScheduledExecutorService pollExecutor;

        PlayerState lastState;
        DefaultMediaReceiver receiver;

        /**
         * One executor per launcher, named after the device; onClose shuts it down.
         */
        ReceiverLauncher()
        {
            org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder nameFactory = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
            nameFactory.namingPattern(String.format("Cast-GetCurrentTime: %s", deviceName));
            pollExecutor = Executors.newSingleThreadScheduledExecutor(nameFactory.build());
        }

        /**
         * Always stops polling, even for a replaced receiver, but changes renderer state only if
         * this launcher's receiver is still current; it then forces STOPPED with postClosing,
         * which blocks play() for 5000.
         */
        private void onClose()
        {
            synchronized (CastRenderer.this) {
                if (pollExecutor != null) {
                    pollExecutor.shutdownNow();
                    pollExecutor = null;
                    pollTask = null;
                }

                if (CastRenderer.this.receiver != receiver)
                    return;

                CastRenderer.this.receiver = null;
                setTransportState(TransportState.STOPPED, true);
                logWarning("player closed");
            }
        }

        /**
         * Captures the receiver that is current when the task is built and does nothing once that
         * receiver is replaced or cleared.
         */
        class GetCurrentTimeTask implements Runnable
        {
            final DefaultMediaReceiver statusReceiver;

            GetCurrentTimeTask()
            {
                statusReceiver = CastRenderer.this.receiver;
            }

            @Override
            public void run()
            {
                synchronized (CastRenderer.this) {
                    if (statusReceiver != CastRenderer.this.receiver)
                        return;
                    statusReceiver.getStatus(new ResultCallback<Map>() {
                        @Override
                        protected void onResult(Exception error, Map status) {
                            synchronized (CastRenderer.this) {
                                if (CastRenderer.this.receiver != statusReceiver)
                                    return;

                                if (error != null) {
                                    logWarning("failed to get status: " + error);
                                    return;
                                }

                                // The position is kept only while not STOPPED, so a late reply
                                // cannot undo the zeroing done on entering STOPPED.
                                Double currentTime = (Double) status.get("currentTime");
                                if (currentTime != null && transportInfo.getCurrentTransportState() != TransportState.STOPPED)
                                    CastRenderer.this.currentTime = currentTime;
                            }
                        }
                    });
                }
            }
        }

        /**
         * Maps BUFFERING and PLAYING to PLAYING, PAUSED to PAUSED_PLAYBACK, and IDLE and UNKNOWN
         * to STOPPED. A repeat of the last mapped state is dropped, which also keeps PLAYING from
         * scheduling a second poll task; a missing or unknown state name is logged and ignored.
         */
        private void onPlayerStatus(Map status)
        {
            synchronized (CastRenderer.this) {
                if (!connected || receiver != CastRenderer.this.receiver)
                    return;

                String stateName = (String) status.get("playerState");
                if (stateName == null) {
                    logWarning("no player state found");
                    return;
                }

                PlayerState playerState;
                try {
                    playerState = PlayerState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    logWarning("invalid player state: " + stateName);
                    return;
                }

                logInfo(String.format("player state: %s", playerState));

                if (playerState == PlayerState.BUFFERING) {
                    logInfo("BUFFERING => PLAYING");
                    playerState = PlayerState.PLAYING;
                }

                if (playerState == lastState) {
                    logInfo("ignoring duplicate player state");
                    return;
                }

                TransportState newTransportState = null;

                switch (playerState) {
                    case PLAYING:
                        // Starts immediately and runs every second until a PAUSED, IDLE or UNKNOWN
                        // status cancels it through stopPolling.
                        pollTask = pollExecutor.scheduleAtFixedRate(
                            new GetCurrentTimeTask(),
                            0, 1, TimeUnit.SECONDS
                        );

                        logInfo("started get current time task");
                        newTransportState = TransportState.PLAYING;
                        break;
                    case PAUSED:
                        stopPolling();
                        newTransportState = TransportState.PAUSED_PLAYBACK;
                        break;
                    case IDLE:
                        stopPolling();
                        newTransportState = TransportState.STOPPED;
                        break;
                    case UNKNOWN:
                        stopPolling();
                        newTransportState = TransportState.STOPPED;
                        break;
                }

                if (newTransportState != null)
                    setTransportState(newTransportState, false);

                // The mapped state is stored, so BUFFERING followed by PLAYING counts as a
                // duplicate.
                lastState = playerState;
            }
        }

        /**
         * cancel(false) lets a run already in progress finish instead of interrupting it.
         */
        private void stopPolling()
        {
            if (pollTask == null)
                return;

            logInfo("stopped get current time task");
            pollTask.cancel(false);
            pollTask = null;

        }

        /**
         * Clears the pending-launch marker first so a failed launch can be retried. On success it
         * installs the receiver and subscribes to its events before loading, so status events from
         * the load are handled. With no item set it fetches the current status instead, so a
         * joined receiver's state is adopted.
         */
        @Override
        protected void onResult(Exception error, DefaultMediaReceiver receiver)
        {
            synchronized (CastRenderer.this) {
                CastRenderer.this.launcher = null;
                if (error != null) {
                    logWarning("failed to launch receiver: " + error);
                    logWarning(org.seamless.util.Exceptions.getCauseChainText(error));
                    logWarning("---unwrapped---");
                    logWarning(org.seamless.util.Exceptions.getCauseChainText(org.seamless.util.Exceptions.unwrap(error)));
                    return;
                }
                if (!connected) {
                    logWarning("platorm disconnected before launch");
                    return;
                }

                logInfo("receiver launched or joined");

                // Both fields are set because onPlayerStatus and onClose compare the launcher's
                // receiver with the renderer's current one.
                this.receiver = receiver;
                CastRenderer.this.receiver = receiver;

                receiver.subscribe("status", new ValueCallback<Map>() {
                    @Override
                    protected void accept(Map status) {
                        onPlayerStatus(status);
                    }
                });
                receiver.subscribe("close", new VoidCallback() {

                    @Override
                    protected void run() {
                        onClose();
                    }
                });

                if (currentItem == null) {
                    // no item set: take the state from the receiver's status
                    receiver.getStatus(new ResultCallback<Map>() {
                        @Override
                        protected void onResult(Exception error, Map status) {
                            if (error != null) {
                                logWarning("failed to get status: " + error);
                                return;
                            }

                            onPlayerStatus(status);
                        }
                    });
                } else {
                    loadMedia();
                }
            }
        }
    }

    /**
     * Handles sender status events, reading volume.level in 0..1 and volume.muted and eventing
     * each only when it differs from the last seen value. With maxVolume 20, level 0.43 gives
     * floor(8.6 + 0.5) = 9. The last-seen values live in this listener, which connect() recreates,
     * so the first status after a reconnect is always evented.
     */
    class VolumeListener extends ValueCallback<Map>
    {
        Double volumeLevel;
        Boolean muteState;

        @Override
        protected void accept(Map status) {
            Map volumeMap = (Map)status.get("volume");
            if (volumeMap == null)
                return;

            Double newVolumeLevel = (Double)volumeMap.get("level");
            Boolean newMuteState = (Boolean)volumeMap.get("muted");

            synchronized (CastRenderer.this) {
                if (!connected)
                    return;

                if (newVolumeLevel != null && (volumeLevel == null || (newVolumeLevel.doubleValue() != volumeLevel.doubleValue()))) {
                    volumeLevel = newVolumeLevel;
                    volume = (int)Math.floor(newVolumeLevel * maxVolume + 0.5);
                    notifyRenderingEvents(new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
                }
                if (newMuteState != null && (muteState == null || (newMuteState.booleanValue() != muteState.booleanValue()))) {
                    muteState = newMuteState;
                    muted = muteState;
                    notifyRenderingEvents(new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, muted)));
                }
            }
        }
    }

    /**
     * Any platform error tears down the connection and the receiver session, then notifies the
     * ErrorCallback if one is set.
     */
    class ErrorListener extends ValueCallback<Exception>
    {
        @Override
        protected void accept(Exception error) {
            logWarning("platform error: " + org.seamless.util.Exceptions.getMessage(error));
            synchronized (CastRenderer.this) {
                disconnectAfterError();
                if (errorCallback != null)
                    errorCallback.onPlatformError();
            }
        }
    }
}
