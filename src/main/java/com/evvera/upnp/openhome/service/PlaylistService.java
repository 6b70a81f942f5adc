/*
 * Exposes a playlist as an OpenHome Playlist UPnP service. Remote actions insert, delete, read and
 * seek tracks, and the service drives the renderer's player through a current entry and a
 * preloaded next entry. A Playlist model holds the entries and reports inserts, deletions, clears
 * and changes back through the listener methods, which keep the current item, the preloaded item
 * and the shuffle bookkeeping consistent. Shuffle order is built lazily from two lists, drawn
 * entries and not-yet-drawn entries, and forward or backward navigation in either mode goes
 * through getRelativeItem. Renderer callbacks update TransportState and promote the preloaded
 * entry, while playlist changes are saved by a single-thread scheduler after a two-second quiet
 * period.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.Listener;
import com.evvera.upnp.common.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.AudioUtils;
import app.audio.CommonUtils;
import upnp.renderer.RendererControl;
import upnp.renderer.OpenHomeServices.ConfigPersister;
import upnp.renderer.OpenHomeServices.RendererSettings;
import app.playlist.Playlist;
import app.playlist.PlaylistEntry;

import org.jupnp.support.model.ProtocolInfo;
import org.xmlpull.v1.XmlSerializer;

import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;

/**
 * Publishes the service under the av-openhome-org namespace as Playlist version 1; jUPnP turns
 * each annotated field into a state variable, and each UpnpAction method into an action whose
 * bound outputs are read from the named state variables.
 */
@UpnpService(
        serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"),
        serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist", version = 1)
)
public class PlaylistService extends OpenHomeService implements Playlist.PlaylistListener, RendererControl.TransportStateListener {

    private static Logger log = Logger.getLogger(PlaylistService.class.getName());

    // state variables

    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes absolute = new UnsignedIntegerFourBytes(0);

    /**
     * Id of the current entry, or 0 when there is none; only setCurItem replaces it, and it fires
     * the Id event when it does.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);

    /**
     * Encoded ids of all entries, rebuilt from Playlist.encodeIds by onPlaylistChanged.
     */
    @UpnpStateVariable
    protected byte[] idArray = new byte[0];

    @UpnpStateVariable(sendEvents = false)
    protected boolean idArrayChanged;

    /**
     * Incremented on each playlist change, so a client that kept the token from idArray can ask
     * idArrayChanged whether its copy is stale.
     */
    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes idArrayToken = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable(sendEvents = false)
    protected String idList = "";

    @UpnpStateVariable(sendEvents = false)
    protected UnsignedIntegerFourBytes index = new UnsignedIntegerFourBytes(0);

    @UpnpStateVariable(sendEvents = false)
    protected String metadata = "";

    /**
     * Built once in the constructor and returned unchanged by the protocolInfo action.
     */
    @UpnpStateVariable
    protected String protocolInfo = "";

    @UpnpStateVariable(sendEvents = false)
    protected int relative = 0;

    @UpnpStateVariable
    protected boolean repeat = false;

    @UpnpStateVariable
    protected boolean shuffle = false;

    @UpnpStateVariable(sendEvents = false)
    protected String trackList = "";

    @UpnpStateVariable
    protected UnsignedIntegerFourBytes tracksMax = new UnsignedIntegerFourBytes(10000);


    /**
     * Written only by the renderer callbacks onPausedChanged and onStoppedChanged;
     * setCurItemAndDoAction reads it to decide whether a newly selected entry should start
     * playing.
     */
    @UpnpStateVariable(sendEvents = true, allowedValuesEnum = TransportState.class)
    protected TransportState transportState = TransportState.Stopped;

    /**
     * Output holder for the read action, filled together with metadata from the looked-up entry.
     */
    @UpnpStateVariable(sendEvents = false)
    protected String uri = "";


    protected Playlist _playlist = new Playlist();
    /**
     * Entry whose id is published as Id and which play loads into the player; it becomes null when
     * the playlist is cleared.
     */
    protected PlaylistEntry _curItem;
    /**
     * Entry last handed to the player through setNextTrack; onTrackAdvance promotes it to current.
     */
    protected PlaylistEntry _nextItem;

    protected Random _random = new Random();
    /**
     * While shuffle is on, the entries already drawn, in playback order; getRelativeItem walks
     * this list and draws new entries onto either end.
     */
    protected ArrayList<PlaylistEntry> _shuffledItems = new ArrayList<PlaylistEntry>();
    /**
     * Entries not yet drawn into the shuffle order; resetShuffle refills it with a copy of all
     * entries.
     */
    protected ArrayList<PlaylistEntry> _unshuffledItems = new ArrayList<PlaylistEntry>();

    private Listener _onActionListener;
    /**
     * May be null; when present, its decoder widens the advertised formats and its resolver
     * rewrites the URI and metadata of inserted tracks.
     */
    final RendererSettings _transcodeUrlFactory;

    public boolean getRepeat() {
        return repeat;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    /**
     * Registers with the renderer for transport callbacks, builds protocolInfo, then subscribes to
     * the playlist and makes its first entry current.
     */
    public PlaylistService(org.jupnp.model.ServiceManager service, RendererControl upnpRenderer, RendererSettings transcodeUrlFactory) {
        super(service, upnpRenderer);
        _transcodeUrlFactory = transcodeUrlFactory;
        upnpRenderer.addStateListener(this);
        // Starts from the string the renderer reports, followed by two fixed streaming-service
        // entries.
        protocolInfo = String.format("%s,tidalhifi.com:*:*:*,qobuz.com:*:*:*", upnpRenderer.getTransportState());

        // Extra formats are advertised only when a decoder exists: each mime type of the listed
        // formats, plus 16- and 24-bit PCM, is considered.
        if (transcodeUrlFactory != null && transcodeUrlFactory.getDecoder() != null) {
            List<String> formats = Arrays.asList("WMA", "AIFF", "DFF", "DSF", "DSD", "L16", "L24", "Monkey's Audio", "Musepack", "WavPack", "TAK",
                    "AMR", "AC3", "MKA", "OPUS");
            List<String> additionalMimes = new ArrayList<String>();
            for (String format : formats)
                additionalMimes.add(AudioFormats.getMimeByFormat(format));
            additionalMimes.addAll(AudioUtils.getPcmMimeTypes(16));
            additionalMimes.addAll(AudioUtils.getPcmMimeTypes(24));

            String rendererMimeTypes = upnpRenderer.getTransportState().toLowerCase(Locale.ROOT);

            List<String> missingMimes = new ArrayList<String>();
            for (String mime : additionalMimes) {
                // A mime type is added only if the renderer string does not already contain it,
                // compared in lower case, so nothing is advertised twice.
                if (!rendererMimeTypes.contains(mime.toLowerCase(Locale.ROOT))) {
                    ProtocolInfo protocolInfo = new ProtocolInfo(org.jupnp.util.MimeType.valueOf(mime));
                    missingMimes.add(protocolInfo.toString());
                }
            }

            // The missing entries are appended after a comma as one comma-separated group.
            if (!missingMimes.isEmpty())
                protocolInfo = String.format("%s,%s", protocolInfo, CommonUtils.join(missingMimes, ","));
        }
        logi("protocolInfo: " + protocolInfo);

        // The listener is attached before the current item is chosen, so every later insert
        // reaches onPlaylistItemInserted.
        _playlist.addListener(this);

        // If getFirst yields null, setCurItem publishes Id 0.
        setCurItem(_playlist.getFirst());
    }

    /**
     * Draws a uniformly random entry out of _unshuffledItems and moves it to the end or the front
     * of _shuffledItems, returning null once nothing is left to draw. Example: with undrawn
     * [A,B,C], nextInt(3)=1 and addAtEnd true, B is appended and [A,C] remain.
     */
    private PlaylistEntry addNewShuffledItem(boolean addAtEnd) {
        if (_unshuffledItems.isEmpty())
            return null;
        int position = _random.nextInt(_unshuffledItems.size());
        PlaylistEntry item = _unshuffledItems.get(position);
        if (addAtEnd)
            _shuffledItems.add(item);
        else
            _shuffledItems.add(0, item);
        _unshuffledItems.remove(position);
        return item;
    }

    /**
     * Compares by reference, not by equals, and returns the last matching position or -1.
     */
    private int findItemIndex(List<PlaylistEntry> list, PlaylistEntry target) {
        // search from the end
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i) == target)
                return i;
        return -1;
    }

    private PlaylistEntry getNextItem(PlaylistEntry currentItem) {
        return getRelativeItem(currentItem, 1);
    }

    private PlaylistEntry getPrevItem(PlaylistEntry currentItem) {
        return getRelativeItem(currentItem, -1);
    }

    /**
     * Returns the entry relativeIndex steps from currentItem, or null when there is none. In
     * shuffle mode the call also grows the shuffle order, so it changes state even when used only
     * to look ahead.
     */
    private PlaylistEntry getRelativeItem(PlaylistEntry currentItem, int relativeIndex) {
        if (currentItem == null)
            return null;

        if (relativeIndex == 0)
            return currentItem;

        boolean isForward = relativeIndex > 0;

        if (shuffle) {
            PlaylistEntry entry;
            int foundIndex = findItemIndex(_shuffledItems, currentItem);
            // Moving the current item into _shuffledItems first keeps the two lists disjoint, so
            // the draw that follows cannot return it again. A current item found in neither list,
            // such as one deleted from the playlist, is not moved.
            if (foundIndex == -1) { // current item was picked from non-shuffled items
                int unshuffledIndex = findItemIndex(_unshuffledItems, currentItem);
                if (unshuffledIndex != -1) {
                    _shuffledItems.add(currentItem);
                    _unshuffledItems.remove(unshuffledIndex);
                }
                entry = addNewShuffledItem(true);
            } else {
                // Stepping past either end of the drawn sequence draws a fresh entry into that
                // end, so going backward in shuffle mode can also reach entries not yet played.
                if (isForward) {
                    if (foundIndex == _shuffledItems.size() - 1)
                        entry = addNewShuffledItem(isForward);
                    else
                        entry = _shuffledItems.get(foundIndex + 1);
                } else { // backward
                    if (foundIndex == 0)
                        entry = addNewShuffledItem(isForward);
                    else
                        entry = _shuffledItems.get(foundIndex - 1);
                }
            }

            if (entry != null)
                getRelativeItem(entry, isForward ? relativeIndex - 1 : relativeIndex + 1);

            // With repeat on and nothing left to draw, navigation wraps to the first drawn entry
            // going forward or the last one going backward.
            if (entry == null && repeat && !_shuffledItems.isEmpty())
                return isForward ? _shuffledItems.get(0) : _shuffledItems.get(_shuffledItems.size() - 1);
            return entry;
        }

        // Without shuffle the target is the entry's index plus the offset. Example: index 4 and
        // offset 1 ask getAt(5); if that is null and repeat is on, forward wraps to getAt(0) and
        // backward to getAt(size-1).
        PlaylistEntry nextItem = _playlist.getAt(currentItem.getIndex() + relativeIndex);
        if (nextItem != null)
            return nextItem;
        if (!repeat)
            return null;

        return isForward ? _playlist.getAt(0) : _playlist.getAt(_playlist.size() - 1);
    }

    /**
     * Restarts the shuffle order. It does nothing while shuffle is off; otherwise it empties the
     * drawn list and makes every entry undrawn again.
     */
    private void resetShuffle() {
        if (!shuffle)
            return;
        _shuffledItems.clear();
        _unshuffledItems = (ArrayList<PlaylistEntry>) _playlist.getEntries().clone();
    }

    /**
     * Records the preloaded entry and passes its URI and metadata to the player, or nulls to clear
     * the player's next track. Callers run it again after changing the current entry or the repeat
     * and shuffle modes, so that the player and _nextItem stay in step.
     */
    private void setNextItem(PlaylistEntry nextItem) {
        _nextItem = nextItem;
        if (nextItem == null) {
            _player.setNextTrack(null, null);
            logi("next playback item: none");
        } else {
            _player.setNextTrack(_nextItem.getUri(), _nextItem.getMetadata());
            logi(String.format(Locale.ROOT, "next playback item position: %d", _nextItem.getIndex()));
        }
    }

    /**
     * Clears only the model; the current and next entries are updated in the listener callbacks,
     * not here.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void deleteAll() {
        _playlist.clear();
        logi("cleared playlist");
    }

    /**
     * Fails with INVALID_ARGS when removeEntry reports the id as absent; on success, playback
     * adjustment is left to onPlaylistItemDeleted.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void deleteId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes trackId) throws org.jupnp.model.action.ActionException {
        if (_playlist.removeEntry(trackId.getValue())) {
            logi(String.format(Locale.ROOT, "deleted track id=%d", trackId.getValue()));
        } else {
            String errorMsg = "Track not found";
            logw(String.format(Locale.ROOT, "could not delete track id=%d", trackId.getValue()));
            throw new org.jupnp.model.action.ActionException(ErrorCode.INVALID_ARGS, errorMsg);
        }
    }


    public Playlist getPlaylistModel() {
        return _playlist;
    }

    public long getTrackId() {
        return id.getValue();
    }

    /**
     * Empty body; jUPnP returns the Id state variable as the output.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "Id"
            )
    )
    public void id() {
    }



    /**
     * Returns the current token together with the encoded array, so a client can later pass that
     * token to idArrayChanged.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = {
                    @UpnpOutputArgument(
                            name = "Token",
                            stateVariable = "IdArrayToken"
                    ), @UpnpOutputArgument(
                            name = "Array",
                            stateVariable = "IdArray"
                    )
            }
    )
    public void idArray() {
    }

    /**
     * True when the client's token differs from the current one, meaning the playlist changed at
     * least once since that client read it.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "IdArrayChanged"
            )
    )
    public boolean idArrayChanged(@UpnpInputArgument(
            name = "Token",
            stateVariable = "IdArrayToken"
    ) UnsignedIntegerFourBytes token) {
        return !token.getValue().equals(idArrayToken.getValue());
    }

    /**
     * Inserts a track after afterId and returns its new id; a null id from the model becomes an
     * INVALID_ARGS error.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "NewId",
                    stateVariable = "Id"
            )
    )
    public UnsignedIntegerFourBytes insert(@UpnpInputArgument(
            name = "AfterId",
            stateVariable = "Id"
    ) UnsignedIntegerFourBytes afterId, @UpnpInputArgument(
            name = "Uri"
    ) String uri, @UpnpInputArgument(
            name = "Metadata"
    ) String metadata) throws org.jupnp.model.action.ActionException {

        // The resolver may replace both the URI and the metadata; a null pair keeps the caller's
        // values.
        if (_transcodeUrlFactory != null) {
            AbstractRenderer.StreamUrlResolver streamUrlResolver = _transcodeUrlFactory;
            NameValuePair pair = streamUrlResolver.resolveUrl(uri, metadata);
            if (pair != null) {
                uri = pair.key;
                metadata = pair.value;
            }
        }
        Long newId = _playlist.insertEntry(afterId.getValue(), uri, metadata);
        if (newId == null) {
            String errorMsg = "Cannot insert track in playlist";
            logw(String.format(Locale.ROOT, "cannot insert track after id=%d", afterId.getValue()));
            throw new org.jupnp.model.action.ActionException(ErrorCode.INVALID_ARGS, errorMsg);
        }

        logi(String.format(Locale.ROOT, "inserted track afterId=%d, newId=%d, uri=%s, meta=%s", afterId.getValue(), newId, uri, metadata));
        return new UnsignedIntegerFourBytes(newId);
    }

    /**
     * Delegates to the model with the given registry and does not itself move the current entry.
     */
    public boolean load(String playlistName, org.jupnp.registry.Registry addressRewriter) {
        return _playlist.loadFromFile(playlistName, addressRewriter);
    }

    /**
     * Steps forward once under the repeat and shuffle rules and starts playback; at the end
     * without repeat, nothing happens.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void next() throws org.jupnp.model.action.ActionException {
        PlaylistEntry prevItem = getNextItem(_curItem);
        if (prevItem != null)
            setCurItemAndDoAction(prevItem, true);
    }

    /**
     * Renderer callback; the state change and its TransportState event run through execute rather
     * than on the calling thread.
     */
    @Override
    public void onPausedChanged(final boolean paused) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (paused)
                    transportState = TransportState.Paused;
                else
                    transportState = TransportState.Playing;
                firePropertyChange("TransportState");
            }
        });
    }

    /**
     * Created on the first playlist change and reused; its single thread runs saves one at a time.
     */
    ScheduledThreadPoolExecutor _persistExecutorService;
    /**
     * Pending delayed save; each new change cancels it, so a burst of edits produces one save.
     */
    ScheduledFuture<?> _persistTask;
    /**
     * Optional; supplies the save path and receives values from setCurItem, setRepeat and
     * setShuffle.
     */
    ConfigPersister _configPersister;

    /**
     * Rebuilds IdArray and bumps its token at once, then delays both the save and, when not fired
     * now, the IdArray event by two seconds. Example: three inserts within one second leave one
     * task, which runs two seconds after the last insert.
     */
    @Override
    public void onPlaylistChanged(final boolean fireEvent) {
        idArray = _playlist.encodeIds();
        idArrayToken.increment(true);
        if (fireEvent)
            firePropertyChange("IdArray");

        // The path is read now, so the delayed task uses the persister present when the change
        // happened.
        final String path = _configPersister == null ? null : _configPersister.getPath();
        if (_persistExecutorService == null) {
            org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder threadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
            threadFactoryBuilder.namingPattern(String.format("PlaylistService-Persist: %s", getFriendlyName()));
            org.apache.commons.lang3.concurrent.BasicThreadFactory chronosThreadFactory = threadFactoryBuilder.build();
            _persistExecutorService = new ScheduledThreadPoolExecutor(1, chronosThreadFactory);
            try {
                // Makes cancelled tasks leave the queue instead of waiting out their delay.
                _persistExecutorService.setRemoveOnCancelPolicy(true);
            } catch (java.lang.IllegalAccessError e) {
            }
        }

        // cancel(false) lets a save that is already running finish.
        if (_persistTask != null && !_persistTask.isDone())
            _persistTask.cancel(false);

        _persistTask = _persistExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                if (!fireEvent) // already fired in onPlaylistChanged
                    firePropertyChange("IdArray");
                if (path != null)
                    _playlist.saveToFile(path);
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * Passes null with doPlay false, so the current entry becomes none, playback stops if it was
     * running, and the preload is cleared because getNextItem(null) is null. A stop failure is
     * only logged, because the callback cannot throw.
     */
    @Override
    public void onPlaylistCleared() {
        try {
            setCurItemAndDoAction(null, false);
        } catch (org.jupnp.model.action.ActionException e) {
            logw("onPlaylistCleared: could not stop playback: " + e);
        }
    }


    /**
     * While playback is not stopped, deleting the current entry stops it and deleting the
     * preloaded entry preloads the one after it; afterwards the entry is dropped from the shuffle
     * lists.
     */
    @Override
    public void onPlaylistItemDeleted(PlaylistEntry removedItem) {
        if (transportState != TransportState.Stopped) {
            if (_curItem == removedItem) {
                try {
                    stop();
                } catch (org.jupnp.model.action.ActionException e) {
                    logw("onPlaylistItemDeleted: stop failed: " + e);
                }
            } else if (_nextItem == removedItem) {
                setNextItem(getNextItem(_nextItem));
            }
        }
        // The undrawn list is checked first, and the entry is removed from at most one of the two
        // lists.
        if (shuffle) {
            int foundIndex = findItemIndex(_unshuffledItems, removedItem);
            if (foundIndex != -1)
                _unshuffledItems.remove(foundIndex);
            else {
                foundIndex = findItemIndex(_shuffledItems, removedItem);
                if (foundIndex != -1)
                    _shuffledItems.remove(foundIndex);
            }
        }
    }

    /**
     * Keeps playback pointers valid after an insert: an empty current slot takes the new entry,
     * and an empty next slot is refilled; otherwise, outside shuffle, the preload is replaced only
     * when the new entry now directly follows the current one.
     */
    @Override
    public void onPlaylistItemInserted(PlaylistEntry newItem) {
        if (shuffle)
            _unshuffledItems.add(newItem);
        if (_curItem == null) {
            setCurItem(newItem);
            return;
        }

        // Without shuffle, the new entry becomes next only if it sits at the last index. Example:
        // after the insert the size is 5, so only an entry at index 4 is preloaded.
        if (_nextItem == null) {
            if (shuffle)
                setNextItem(getNextItem(_curItem));
            else if (newItem.getIndex() == _playlist.size() - 1)
                setNextItem(newItem);
            return;
        }

        // In shuffle mode the new entry only joins the undrawn pool and may be drawn later.
        if (!shuffle) {
            if (getNextItem(_curItem) == newItem)
                setNextItem(newItem);
        }
    }

    /**
     * Any report other than stopped is published as Playing.
     */
    @Override
    public void onStoppedChanged(final boolean stopped) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (stopped)
                    transportState = TransportState.Stopped;
                else
                    transportState = TransportState.Playing;
                firePropertyChange("TransportState");
            }
        });
    }

    /**
     * The renderer moved on to the preloaded track, so it becomes current and the one after it is
     * preloaded, keeping one entry ahead. If nothing was preloaded, both become null.
     */
    @Override
    public void onTrackAdvance() {
        execute(new Runnable() {
            @Override
            public void run() {
                setCurItem(_nextItem);
                setNextItem(getNextItem(_nextItem));
            }
        });
    }


    /**
     * Player failures are passed to handlePlayerException.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void pause() throws org.jupnp.model.action.ActionException {
        try {
            _player.pause();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @org.jupnp.binding.annotations.UpnpAction
    public void play() throws org.jupnp.model.action.ActionException {
        play(false);
    }

    /**
     * Loads the current entry into the player and starts it, failing with ACTION_FAILED when there
     * is none. Before the player call, the listener is told whether this Play came from a remote
     * request.
     */
    public void play(boolean withAction) throws org.jupnp.model.action.ActionException {
        if (_curItem == null)
            throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, "No item to play");

        if (_onActionListener != null)
            _onActionListener.setFlag("Play", org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest());

        // setTrack comes before play, so the player starts the current entry and not a stale one.
        _player.setTrack(_curItem.getUri(), _curItem.getMetadata());
        try {
            _player.play(withAction);
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    /**
     * Mirror of next: one step back, wrapping under repeat.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void previous() throws org.jupnp.model.action.ActionException {
        PlaylistEntry prevItem = getPrevItem(_curItem);
        if (prevItem != null)
            setCurItemAndDoAction(prevItem, true);
    }

    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "ProtocolInfo"
            )
    )
    public void protocolInfo() {
    }

    /**
     * Looks the entry up by id and stores its URI and metadata in the fields bound as outputs;
     * unknown ids fail with INVALID_ARGS.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = {
                    @UpnpOutputArgument(
                            name = "Uri"
                    ), @UpnpOutputArgument(
                    name = "Metadata"
            )
            }
    )
    public void read(@UpnpInputArgument(
            name = "Id"
    ) UnsignedIntegerFourBytes idValue) throws org.jupnp.model.action.ActionException {
        PlaylistEntry item = _playlist.getById(idValue.getValue());
        if (item == null)
            throw new org.jupnp.model.action.ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track id: %d", idValue.getValue()));
        uri = item.getUri();
        metadata = item.getMetadata();
    }

    /**
     * Returns a TrackList XML document for the space-separated ids, or for every entry when the
     * list is empty. Unknown ids are skipped with a warning, but a non-numeric token fails the
     * whole action. Example: "3 x" fails on x, while "3 99" without a track 99 returns only track
     * 3.
     */
    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "TrackList"
            )
    )
    public String readList(@UpnpInputArgument(
            name = "IdList"
    ) String idList) throws org.jupnp.model.action.ActionException {
        List<Long> idsToFetch = new ArrayList<Long>();

        if (idList.length() == 0) {
            for (PlaylistEntry entry : _playlist.getEntries())
                idsToFetch.add(entry.getId());
        } else {
            // StringUtils.split treats adjacent spaces as one separator, so "3  5" yields two ids.
            for (String s : org.apache.commons.lang3.StringUtils.split(idList, ' ')) {
                try {
                    idsToFetch.add(Long.parseLong(s));
                } catch (NumberFormatException ignored) {
                    throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, String.format("not a valid track id: %s", s));
                }
            }
        }

        // generate XML requires XmlSerializer instance
        try {

            XmlSerializer xmlSerializer = org.seamless.xml.XmlPullParserUtils.createSerializer();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            xmlSerializer.setOutput(outputStream, "UTF-8");
            xmlSerializer.startTag(null, "TrackList");
            for (long id : idsToFetch) {
                PlaylistEntry item = _playlist.getById(id);
                if (item != null)
                    item.writeXml(xmlSerializer);
                else
                    logw(String.format(Locale.ROOT, "ReadList: discarding unknown track id: %d", id));
            }
            xmlSerializer.endTag(null, "TrackList");
            xmlSerializer.endDocument();
            // Decoded as UTF-8 to match the encoding given to the serializer.
            return outputStream.toString("UTF-8");

        } catch (Exception e) {
            logw("failed to generate XML: " + e);
            throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, "failed to generate XML");
        }
    }

    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "Repeat"
            )
    )
    public void repeat() {
    }

    /**
     * Jumps to an entry by id and plays it. resetShuffle runs after the preload was chosen, so the
     * drawn list restarts empty and the current and preloaded entries return to the undrawn pool.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void seekId(@UpnpInputArgument(
            name = "Value",
            stateVariable = "Id"
    ) UnsignedIntegerFourBytes idValue) throws org.jupnp.model.action.ActionException {
        PlaylistEntry item = _playlist.getById(idValue.getValue());
        if (item == null)
            throw new org.jupnp.model.action.ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track id: %d", idValue.getValue()));
        setCurItemAndDoAction(item, true);
        resetShuffle();
    }

    @org.jupnp.binding.annotations.UpnpAction
    public void seekIndex(@UpnpInputArgument(
            name = "Value",
            stateVariable = "Index"
    ) UnsignedIntegerFourBytes indexValue) throws org.jupnp.model.action.ActionException {
        // intValue narrows the unsigned value to an int before the position lookup.
        PlaylistEntry item = _playlist.getAt(indexValue.getValue().intValue());
        if (item == null)
            throw new org.jupnp.model.action.ActionException(ErrorCode.INVALID_ARGS, String.format("Invalid track position: %d", indexValue.getValue()));

        setCurItemAndDoAction(item, true);
        resetShuffle();
    }

    /**
     * Passes the value to the player's seek.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void seekSecondAbsolute(@UpnpInputArgument(
            name = "Value",
            stateVariable = "Absolute"
    ) UnsignedIntegerFourBytes value) throws org.jupnp.model.action.ActionException {
        try {
            _player.seek(value.getValue());
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @org.jupnp.binding.annotations.UpnpAction
    public void seekSecondRelative(@UpnpInputArgument(
            name = "Value",
            stateVariable = "Relative"
    ) int seconds) {
        logUnimplementedAction("SeekSecondRelative");
    }

    public void setConfigPersister(ConfigPersister configPersister) {
        _configPersister = configPersister;
    }

    /**
     * Sets the current entry, publishes its id (0 for none) with an Id event and passes that id to
     * the persister. It touches neither the player nor the preload, so callers follow it with
     * setNextItem.
     */
    void setCurItem(PlaylistEntry currentItem) {
        if (currentItem == null)
            logf("setCurItem: none");
        else
            logf(String.format(Locale.ROOT, "setCurItem: pos: %d", currentItem.getIndex()));
        _curItem = currentItem;
        id = _curItem == null ? new UnsignedIntegerFourBytes(0) : new UnsignedIntegerFourBytes(_curItem.getId());
        firePropertyChange("Id");
        if (_configPersister != null)
            _configPersister.setVersion(id.getValue());
    }

    /**
     * Makes the entry current, plays it when doPlay is set or playback is running (stopping
     * instead for null), then preloads its follower. Example: during playback with doPlay false
     * the new entry still starts; when stopped, only the pointers change.
     */
    public void setCurItemAndDoAction(PlaylistEntry currentItem, boolean doPlay) throws org.jupnp.model.action.ActionException {
        setCurItem(currentItem);
        if (doPlay || transportState == TransportState.Playing) {
            if (currentItem == null)
                stop();
            else
                play(doPlay);
        }

        setNextItem(getNextItem(currentItem));
    }


    public void setOnActionListener(Listener onActionListener) {
        this._onActionListener = onActionListener;
    }

    /**
     * Ignores an unchanged value; otherwise it recomputes the preload, because wrapping changes
     * what follows the last entry, fires Repeat and passes the new value to the persister.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void setRepeat(
            @UpnpInputArgument(
                    name = "Value",
                    stateVariable = "Repeat"
            ) boolean value) {
        if (this.repeat == value)
            return;
        repeat = value;
        setNextItem(getNextItem(_curItem));
        firePropertyChange("Repeat");
        if (_configPersister != null)
            _configPersister.setAutoSave(this.repeat);
    }

    /**
     * Switching on restarts the shuffle order and, if something was preloaded, replaces it with a
     * random draw. Switching off leaves the preload in place and the lists untouched until shuffle
     * is next switched on.
     */
    @org.jupnp.binding.annotations.UpnpAction
    public void setShuffle(
            @UpnpInputArgument(
                    name = "Value",
                    stateVariable = "Shuffle"
            ) boolean value) {
        if (this.shuffle == value)
            return;
        shuffle = value;
        resetShuffle();
        if (shuffle && _nextItem != null)
            setNextItem(getNextItem(_curItem));
        firePropertyChange("Shuffle");

        if (_configPersister != null)
            _configPersister.setEnabled(this.shuffle);
    }

    /**
     * Selects and preloads an entry by id without starting playback or resetting shuffle; unknown
     * ids are logged and ignored.
     */
    public void setTrackId(long trackId) {
        PlaylistEntry item = _playlist.getById(trackId);
        if (item == null) {
            log.warning(String.format(Locale.ROOT, "Invalid track id: %d", trackId));
            return;
        }
        setCurItem(item);
        setNextItem(getNextItem(item));
    }

    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "Shuffle"
            )
    )
    public void shuffle() {
    }

    /**
     * With the executor's default policy, a delayed save that is already queued still runs after
     * shutdown.
     */
    public void shutdown() {
        if (_persistExecutorService == null)
            return;
        _persistExecutorService.shutdown();
    }


    @org.jupnp.binding.annotations.UpnpAction
    public void stop() throws org.jupnp.model.action.ActionException {
        try {
            _player.stop();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }


    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "TracksMax"
            )
    )
    public void tracksMax() {
    }

    @org.jupnp.binding.annotations.UpnpAction(
            out = @UpnpOutputArgument(
                    name = "Value",
                    stateVariable = "TransportState"
            )
    )
    public void transportState() {
    }

}
