/*
 * Adapts an Amazon Fling RemoteMediaPlayer to the app's renderer, playlist-editor and player
 * interfaces, keeping the play queue locally in a PlayQueue. playItem turns a DIDL item into JSON
 * metadata, optionally fetching and re-uploading a subtitle, and then loads the URL on the remote
 * player. Remote status callbacks are mapped to transport states and handed to a ThreadExecutor,
 * which updates the queue state and reports time. The blockNotify flag is shared between these
 * paths so the first status after a load is applied without notifying. Status callbacks arrive
 * only between setActive and setInactive, because those methods add and remove the listener.
 */
package com.evvera.android.bubbleupnp.fling;

import android.util.Log;
import app.audio.HttpUtils;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.NowPlayingPrefsActivity;
import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.PlaylistEditor;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.MimeTypeUtils;
import app.audio.ThreadExecutor;
import app.upnp.dlna.action.UpnpAction.InterruptedActionException;
import app.album.PlayQueue;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import org.jupnp.model.types.ErrorCode;

/**
 * Acts as its own playback controls and playlist editor, so every control call lands on the same
 * remote player and the same queue.
 */
public class FireTV extends AbstractRenderer implements PlaylistEditor, Player {
    private static final Logger log = Logger.getLogger(FireTV.class.getName());

    /**
     * Queue changes from status callbacks, clear, repeat and shuffle are all run through this
     * executor.
     */
    ThreadExecutor executor = ThreadExecutor.create();
    RemoteMediaPlayer remotePlayer;
    PlayQueue playlist;
    MyStatusListener statusListener;
    /**
     * Set by playItem just before loading media, and cleared by the next status update or by a
     * failed load.
     */
    boolean blockNotify;
    SourceList sources;

    private com.google.gson.Gson metadataBuilder = new com.google.gson.Gson();

    /**
     * Registers a single "Playlist" source and sets the volume range to 0..15. Because
     * _playbackControls is this object, playItem reads the pause state from this renderer's own
     * queue.
     */
    public FireTV(AndroidUpnpService upnpService, org.jupnp.model.meta.Device device, RemoteMediaPlayer remotePlayer) {
        super(device);
        statusListener = new MyStatusListener();
        playlist = new PlayQueue();
        this.remotePlayer = remotePlayer;
        _source = new Source("Playlist", "Playlist", "1", 0);
        sources = new SourceList();
        sources.addSource(_source);
        _playbackControls = this;
        _volumeMin = 0;
        _volumeMax = 15;

        // The list is passed through MimeTypeUtils.normalize before it is stored as the supported
        // types.
        _supportedMimeTypes = MimeTypeUtils.normalize(Arrays.asList(new String[]{
                "audio/wav",
                "audio/mpeg",
                "audio/mp1",
                "audio/aac",
                "audio/flac",
                "audio/m4a", // alac too?
                "audio/mp4",
                "audio/vorbis",
                "audio/ogg",
                "audio/x-scpls",
                "video/3gp",
                "video/avc",
                "video/mp4",
                "video/x-matroska",
                "video/x-m4v", // m4v too?
                "video/mp2t", // ts is there too?
                "image/png",
                "image/jpeg",
                "image/bmp",
                "image/gif"
        }));
    }

    /**
     * The Class Metadata.
     */
    private static class Metadata {

        /**
         * The type.
         */
        public String type;

        /**
         * The title.
         */
        public String title;

        /**
         * The poster.
         */
        public String poster;

        /**
         * The description.
         */
        public String description = "";

        /**
         * The noreplay.
         */
        public boolean noreplay = true;

        /**
         * The tracks.
         */
        public List<MetadataTrack> tracks;
    }

    /**
     * The Class MetadataTrack.
     */
    private static class MetadataTrack {

        /**
         * The src as url
         */
        public String src;

        /**
         * The kind
         */
        public String kind = "subtitles";

        /**
         * Instantiates a new metadata track.
         *
         * @param src the src as url
         */
        public MetadataTrack(String src) {
            this.src = src;
        }

        /**
         * The srclang
         */
        public String srclang = "en";

        /**
         * The label
         */
        public String label = "Unamed";
    }

    /**
     * Build media metadata for passing to the Fling framework.
     *
     * @param item        DIDL item
     * @param resourceUri resource URI
     * @return metadata string
     * @throws ResourceNotFoundException if the resource is missing or its protocol info is invalid
     */
    private String buildMetadata(DIDLItem item, String resourceUri) throws ResourceNotFoundException {
        // Gson serializes the public fields, so defaults such as the empty description and
        // noreplay=true are always sent, while tracks is left out unless a subtitle upload
        // succeeds.
        Metadata metadata = new Metadata();

        // The resource is looked up by the URL being played, so a URL that is not among the item's
        // resources fails with ResourceNotFoundException.
        Resource resource = item.findResource(resourceUri);
        if (resource == null) {
            throw new ResourceNotFoundException();
        }

        ProtocolInfo2 pi2;
        try {
            pi2 = new ProtocolInfo2(resource.getProtocolInfo());
        } catch (ProtocolInfoException e) {
            throw new ResourceNotFoundException(e.getMessage());
        }

        // The media type sent to the player comes from the content format of the resource's
        // protocol info, not from the item class.
        metadata.type = pi2.getContentFormat();
        metadata.title = item.getTitle();
        metadata.poster = item.getAlbumArtURI();
        // Only audio items get a description. Empty artist or album and a null year are skipped,
        // so artist "A", no album and year 1999 give "A - 1999".
        if (item.isAudio()) {
            List<String> descriptionItems = new ArrayList<String>();
            if (!org.apache.commons.lang3.StringUtils.isEmpty(item.getArtist()))
                descriptionItems.add(item.getArtist());
            if (!org.apache.commons.lang3.StringUtils.isEmpty(item.getAlbum()))
                descriptionItems.add(item.getAlbum());

            if (item.getYear() != null)
                descriptionItems.add(item.getYear().toString());

            metadata.description = CommonUtils.join(descriptionItems, " - ");
        }

        String subURL = item.getSubtitleURI();
        // A subtitle is fetched only when the item has a subtitle URI and the subtitle preference
        // is enabled; otherwise the metadata goes out without tracks.
        if (org.apache.commons.lang3.StringUtils.isEmpty(subURL) || !NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled()) {
            return metadataBuilder.toJson(metadata);
        }

        HttpGet subtitleDownload = null;

        try {
            log.info("fetching subtitle from " + subURL);
            subtitleDownload = new HttpGet(subURL);
            // Gives up on the subtitle download after 10 seconds.
            HttpUtils.setTimeout(subtitleDownload, 10000);
            // Reads the whole subtitle body into memory through the image cache's HTTP client.
            byte[] data = BubbleUPnPBaseApplication.getInstance2().getImageCache().execute(subtitleDownload, new HttpUtils.ByteArrayHandler());

            ChromecastRenderer.ChromecastSubtitle subtitle = new ChromecastRenderer.ChromecastSubtitle(null, null, false, data);

            // The uploaded copy's URL becomes the only track, keeping the defaults kind
            // "subtitles", srclang "en" and label "Unamed".
            String uploadedURL = subtitle.upload();
            metadata.tracks = new ArrayList<MetadataTrack>();
            metadata.tracks.add(new MetadataTrack(uploadedURL));

        } catch (IOException | IllegalArgumentException e) {
            // A subtitle failure does not stop playback; the metadata is returned without tracks.
            log.warning("failed to handle subtitle: " + e);
            return metadataBuilder.toJson(metadata);
        } finally {
            // Aborts the request in every case, including after a successful read.
            if (subtitleDownload != null)
                subtitleDownload.abort();
        }

        return metadataBuilder.toJson(metadata);
    }

    /**
     * Checks if the UPnP device has the expected device type and an Amazon manufacturer.
     *
     * @param device the UPnP device
     * @return true, if device is an Amazon device
     */
    public static boolean isAmazonDevice(org.jupnp.model.meta.Device device) {

        // Two checks must both hold: the device type is DIAL, and the manufacturer contains
        // "amazon" in any case, lower-cased with the root locale. A null manufacturer gives false.
        if (!device.getType().equals(org.jupnp.model.types.VendorTypes.DIAL_DEVICE))
            return false;

        String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();

        return (manufacturer != null && manufacturer.toLowerCase(Locale.ROOT).contains("amazon"));
    }

    /**
     * ReadyToPlay counts as Playing, and PreparingMedia and Seeking count as Transitioning. Any
     * other media state becomes Stopped.
     */
    private TransportState2 toTransportState(MediaPlayerStatus.MediaState state) {
        switch (state) {
            case Playing:
            case ReadyToPlay:
                return TransportState2.Playing;

            case PreparingMedia:
            case Seeking:
                return TransportState2.Transitioning;

            case Paused:
                return TransportState2.Paused;

            default:
                return TransportState2.Stopped;
        }
    }

    class MyStatusListener implements CustomMediaPlayer.StatusListener {

        @Override
        public void onStatusChange(final MediaPlayerStatus status, final long position) {
            // Duration is fetched only on the change into Playing, while the queue is not yet
            // Playing, and the callback thread blocks on the Future until it returns. Milliseconds
            // become seconds, so 215000 gives 215. On failure the previous _duration is kept.
            if (status.getState() == MediaPlayerStatus.MediaState.Playing &&
                    playlist.getState() != TransportState2.Playing) {
                // get duration on play event
                try {
                    _duration = remotePlayer.getDuration().get() / 1000;
                    log.info("got duration: " + _duration);
                } catch (InterruptedException | ExecutionException e) {
                    log.warning("failed to get duration: " + e);
                }
            }

            // The state and time updates are handed to the executor rather than applied on the
            // callback thread.
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    TransportState2 transportState2 = toTransportState(status.getState());
                    // Only a change of state is applied. While blockNotify is set, it is stored
                    // without notifying.
                    if (transportState2 != playlist.getState()) {
                        log.info("TransportState: " + transportState2 + ", block notify: " + blockNotify);
                        if (blockNotify)
                            playlist.setStateSilently(transportState2);
                        else
                            playlist.setState(transportState2);
                    }
                    // Cleared after every status update, whether or not the state changed, so only
                    // the first update after a load is silent.
                    blockNotify = false;

                    // A stopped player reports position 0. Otherwise milliseconds are truncated to
                    // seconds, so 90500 gives 90.
                    onTimeChange(transportState2 == TransportState2.Stopped? 0 : position / 1000, _duration);
                }
            });
        }
    }

    @Override
    public void setStandby(boolean standby) {

    }

    @Override
    public boolean hasStandby() {
        return false;
    }

    /**
     * Position comes from the status listener through onTimeChange, not from polling getTrackTime.
     */
    @Override
    protected boolean hasGetTrackTime() {
        return false;
    }

    @Override
    protected Time getTrackTime() throws org.jupnp.model.action.ActionException {
        return null;
    }

    @Override
    public String getTypeString() {
        return "FireTV";
    }

    @Override
    public int getMaxSamplerate() {
        return 96000;
    }

    @Override
    public PlaylistEditor getPlaylistControls() {
        return this;
    }

    /**
     * Adds the status listener and tells each player listener that the active source is the
     * playlist. It returns true in all cases.
     */
    @Override
    public boolean setActive(boolean switchRenderer) {
        super.setActive(switchRenderer);
        remotePlayer.addStatusListener(statusListener);

        for (PlayerListener listener : _listeners)
            listener.onSourceChange(sources.getPlaylistSource(), this);

        return true;
    }

    @Override
    public boolean setInactive() {
        // If the base class reports no change, the listener is left registered, but true is still
        // returned.
        if (!super.setInactive())
            return true;

        remotePlayer.removeStatusListener(statusListener);
        return true;
    }

    @Override
    public PlayQueue getPlaylist() {
        return playlist;
    }

    @Override
    public void setPlaylist(PlayQueue playlist) {
        // The status listener and executor tasks read this field on each use, so they act on the
        // new queue from then on.
        this.playlist = playlist;
    }

    @Override
    public void playNext() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void playPrev() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public SourceList getSources() {
        return sources;
    }

    @Override
    public void setSource(Source source) {
    }

    @Override
    public Future addItems(final List<DIDLItem> items, final ItemTask itemTask) {
        // Only the items the queue actually appended are considered. If any were added, the task
        // runs at once on the calling thread with the first of them.
        List<DIDLItem> newItems = playlist.appendItems(items);

        if (itemTask != null && !newItems.isEmpty()) {
            itemTask.setItem(newItems.get(0));
            itemTask.run();
        }
        // No Future is returned, so callers get null.
        return null;
    }

    @Override
    public Future addItemsAfter(List<DIDLItem> items, int afterIndex) {
        playlist.insertItemsAfter(items, afterIndex);
        return null;
    }

    @Override
    public void removeItems(List<DIDLItem> items) {
        playlist.removeItems(items);
    }

    @Override
    public boolean moveItem(int fromSelectedPosition, int toSelectedPosition) {
        playlist.moveItem(fromSelectedPosition, toSelectedPosition);
        return true;
    }

    @Override
    public void clear() throws org.jupnp.model.action.ActionException {
        try {
            // The caller blocks until the executor has cleared the queue. If the wait is
            // interrupted, the method returns normally, and the clear may not have run yet.
            executor.executeAndWait(new Runnable() {

                @Override
                public void run() {
                    playlist.clear();
                }
            });
        } catch (InterruptedException e) {
        }
    }

    @Override
    public boolean hasPlaylist() {
        return true;
    }

    @Override
    public void onSourceChange(Source source, Player oldDevice) {
    }

    @Override
    public void onStandbyChange(boolean standby) {
    }

    @Override
    public void onCredentialStatusChanged(String username, DavaarCredentialsService.Status credentialStatus) {
    }

    @Override
    public void onPlayingItemMetatextChange(DIDLItem didlItem) {
    }

    @Override
    public Player getPlaylistPlaybackControls() {
        return this;
    }

    @Override
    public Player getRadioPlaybackControls() {
        return null;
    }

    @Override
    public void setNextPlayItem(DIDLItem didlItem, String playURL) throws org.jupnp.model.action.ActionException {
    }

    /**
     * InterruptedException and IllegalStateException make this return normally. Any other
     * exception becomes an ACTION_FAILED ActionException whose message is the localized "action
     * failed" text followed by the exception's message.
     */
    private void throwActionException(Exception e) throws org.jupnp.model.action.ActionException {
        if (e instanceof InterruptedException || e instanceof IllegalStateException)
            return;

        throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED,
                String.format("%s: %s", BubbleUPnPBaseApplication.getInstance2().getString(R.string.action_failed), e.getMessage()),
                false
        );
    }

    String playUrl;

    @Override
    public String getPlayURL() {
        return playUrl;
    }

    @Override
    public void playItem(final DIDLItem didlItem, final String playUrl, final boolean forceSetUri) throws org.jupnp.model.action.ActionException {
        // Without forceSetUri, a paused queue is resumed on the remote player instead of reloading
        // the media.
        if (!forceSetUri && _playbackControls.getPlaylist().getState() == TransportState2.Paused) {
            remotePlayer.play();
            return;
        }
        try {
            String metadata = buildMetadata(didlItem, playUrl);
            // Set before the load so the next status update is stored silently.
            blockNotify = true;
            log.info(String.format("loading: %s: %s: %s", playUrl, true, metadata));
            // Blocks until the remote player has finished handling the load request.
            remotePlayer.setMediaSource(playUrl, metadata, true, false).get();
        } catch (ResourceNotFoundException | InterruptedException | ExecutionException e) {
            log.warning (Log.getStackTraceString(e));
            // Cleared on failure so the next real status change still notifies listeners.
            blockNotify = false;
            throwActionException(e);
        }
    }

    @Override
    public void pause() throws org.jupnp.model.action.ActionException {
        try {
            // Waits on the remote result, so failures reach the caller as ActionException.
            remotePlayer.pause().get();
        } catch (InterruptedException | ExecutionException e) {
            throwActionException(e);
        }
    }

    @Override
    public void stop() throws org.jupnp.model.action.ActionException {
        try {
            remotePlayer.stop().get();
        } catch (InterruptedException | ExecutionException e) {
            throwActionException(e);
        }
    }

    @Override
    public void seek(long pos) throws org.jupnp.model.action.ActionException {
        try {
            // Positions arrive in seconds and are sent as absolute milliseconds, so 75 becomes
            // 75000.
            remotePlayer.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, pos * 1000).get();
        } catch (InterruptedException | ExecutionException e) {
            throwActionException(e);
        }
    }

    @Override
    public void setMute(boolean mute) throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void setVolume(int percent) throws org.jupnp.model.action.ActionException {
    }

    @Override
    public int volumeDec() throws org.jupnp.model.action.ActionException {
        // Steps down by one and clamps at 0, so a volume of 0 stays 0.
        int volume = Math.max((int) _volume - 1, 0);
        setVolume(volume);
        return volume;
    }

    @Override
    public int volumeInc() throws org.jupnp.model.action.ActionException {
        // Steps up by one and clamps at _volumeMax, so 15 stays 15.
        int volume = Math.min((int) _volume + 1, _volumeMax);
        setVolume(volume);
        return volume;
    }

    @Override
    public void setRepeat(final boolean enabled) throws org.jupnp.model.action.ActionException {
        try {
            // The listener is notified first, then the queue is updated, both on the executor
            // while the caller waits. Interruption becomes an InterruptedActionException named for
            // the action.
            executor.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    onRepeatChange(enabled);
                    playlist.setRepeat(enabled);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setRepeat");
        }
    }

    @Override
    public void setShuffle(final boolean enabled) throws org.jupnp.model.action.ActionException {
        try {
            // Follows the same order as setRepeat: notify, then update the queue, with the caller
            // waiting for both.
            executor.executeAndWait(new Runnable() {

                @Override
                public void run() {
                    onShuffleChange(enabled);
                    playlist.setShuffle(enabled);
                }
            });
        } catch (InterruptedException e) {
            throw new InterruptedActionException("setShuffle");
        }
    }
}
