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

import org.fourthline.cling.support.model.ProtocolInfo;
import org.xmlpull.v1.XmlSerializer;

import s.c.a.f.c.e;
import s.c.a.f.c.f;
import s.c.a.f.c.g;
import s.c.a.f.c.h_2;
import s.c.a.f.c.i_2;
import s.c.a.f.c.j_2;
import s.c.a.i.x.h0;
import s.c.a.i.x.o_2;

@g(
        serviceId = @h_2(namespace = "av-openhome-org", value = "Playlist"),
        serviceType = @i_2(namespace = "av-openhome-org", value = "Playlist", version = 1)
)
public class PlaylistService extends OpenHomeService implements Playlist.PlaylistListener, RendererControl.TransportStateListener {

    private static Logger log = Logger.getLogger(PlaylistService.class.getName());

    // state variables

    @j_2(sendEvents = false)
    protected h0 absolute = new h0(0);

    @j_2
    protected h0 id = new h0(0);

    @j_2
    protected byte[] idArray = new byte[0];

    @j_2(sendEvents = false)
    protected boolean idArrayChanged;

    @j_2(sendEvents = false)
    protected h0 idArrayToken = new h0(0);

    @j_2(sendEvents = false)
    protected String idList = "";

    @j_2(sendEvents = false)
    protected h0 index = new h0(0);

    @j_2(sendEvents = false)
    protected String metadata = "";

    @j_2
    protected String protocolInfo = "";

    @j_2(sendEvents = false)
    protected int relative = 0;

    @j_2
    protected boolean repeat = false;

    @j_2
    protected boolean shuffle = false;

    @j_2(sendEvents = false)
    protected String trackList = "";

    @j_2
    protected h0 tracksMax = new h0(10000);


    @j_2(sendEvents = true, allowedValuesEnum = TransportState.class)
    protected TransportState transportState = TransportState.Stopped;

    @j_2(sendEvents = false)
    protected String uri = "";


    protected Playlist _playlist = new Playlist();
    protected PlaylistEntry _curItem;
    protected PlaylistEntry _nextItem;

    protected Random _random = new Random();
    protected ArrayList<PlaylistEntry> _shuffledItems = new ArrayList<PlaylistEntry>();
    protected ArrayList<PlaylistEntry> _unshuffledItems = new ArrayList<PlaylistEntry>();

    private Listener _onActionListener;
    final RendererSettings _transcodeUrlFactory;

    public boolean getRepeat() {
        return repeat;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    /**
     * Extra formats are advertised only when a decoder is available. A mime is appended only if it
     * does not already appear in rendererMimeTypes, compared case-insensitively as a substring.
     */
    public PlaylistService(s.c.a.i.j_2 service, RendererControl upnpRenderer, RendererSettings transcodeUrlFactory) {
        super(service, upnpRenderer);
        _transcodeUrlFactory = transcodeUrlFactory;
        upnpRenderer.addStateListener(this);
        protocolInfo = String.format("%s,tidalhifi.com:*:*:*,qobuz.com:*:*:*", upnpRenderer.getTransportState());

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
                if (!rendererMimeTypes.contains(mime.toLowerCase(Locale.ROOT))) {
                    ProtocolInfo protocolInfo = new ProtocolInfo(s.h.b.b.h(mime));
                    missingMimes.add(protocolInfo.toString());
                }
            }

            if (!missingMimes.isEmpty())
                protocolInfo = String.format("%s,%s", protocolInfo, CommonUtils.join(missingMimes, ","));
        }
        logi("protocolInfo: " + protocolInfo);

        _playlist.addListener(this);

        setCurItem(_playlist.getFirst());
    }

    /**
     * Moves one entry, picked uniformly among those not yet drawn, from _unshuffledItems into
     * _shuffledItems and returns it. Returns null when nothing is left to draw, which ends a
     * shuffle cycle.
     */
    private PlaylistEntry addNewShuffledItem(boolean addAtEnd) {
        if (_unshuffledItems.isEmpty())
            return null;
        int position = _random.nextInt(_unshuffledItems.size());
        PlaylistEntry item = _unshuffledItems.get(position);
        if (addAtEnd)
            _shuffledItems.add(item);
        else
            _shuffledItems.add(position, item);
        _unshuffledItems.remove(position);
        return item;
    }

    /**
     * Compares by identity, so two entries with the same uri and metadata stay distinct. Returns
     * -1 when target is absent.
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
     * Returns the entry relativeIndex steps from currentItem, or null when currentItem is null or
     * the end is passed with repeat off. Without shuffle it steps by playlist position: with 5
     * entries and repeat on, forward from index 4 wraps to index 0 and backward from index 0 wraps
     * to index 4. With shuffle the order is built lazily; stepping past either end of
     * _shuffledItems draws a random undrawn entry, so each entry comes up once per shuffle cycle.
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
            // the draw that follows cannot return it again. This relies on currentItem being in
            // _unshuffledItems when it is absent from _shuffledItems.
            if (foundIndex == -1) { // current item was picked from non-shuffled items
                _shuffledItems.add(currentItem);
                _unshuffledItems.remove(findItemIndex(_unshuffledItems, currentItem));
                entry = addNewShuffledItem(true);
            } else {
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

            // A null entry means every entry has been drawn; with repeat on, play wraps to the
            // other end of the same shuffled order instead of drawing a new one.
            if (entry == null && repeat)
                return isForward ? _shuffledItems.get(0) : _shuffledItems.get(_shuffledItems.size() - 1);
            return entry;
        }

        PlaylistEntry nextItem = _playlist.getAt(currentItem.getIndex() + relativeIndex);
        if (nextItem != null)
            return nextItem;
        if (!repeat)
            return null;

        return isForward ? _playlist.getAt(0) : _playlist.getAt(_playlist.size() - 1);
    }

    /**
     * Starts a new shuffle cycle: nothing drawn, every playlist entry undrawn. Does nothing while
     * shuffle is off, so setShuffle must set the flag before calling it.
     */
    private void resetShuffle() {
        if (!shuffle)
            return;
        _shuffledItems.clear();
        // A shallow copy: the entries are shared with the playlist, but later playlist edits do
        // not reach this list, so the insert and delete callbacks keep it in step. The cast relies
        // on getEntries returning an ArrayList.
        _unshuffledItems = (ArrayList<PlaylistEntry>) _playlist.getEntries().clone();
    }

    /**
     * Always forwards to the player, including null, so the renderer never keeps a stale next
     * track.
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

    @s.c.a.f.c.d
    public void deleteAll() {
        _playlist.clear();
        logi("cleared playlist");
    }

    @s.c.a.f.c.d
    public void deleteId(@e(name = "Value", stateVariable = "Id") h0 trackId) throws s.c.a.i.q.c {
        if (_playlist.removeEntry(trackId.c())) {
            logi(String.format(Locale.ROOT, "deleted track id=%d", trackId.c()));
        } else {
            String errorMsg = "Track not found";
            logw(String.format(Locale.ROOT, "could not delete track id=%d", trackId.c()));
            throw new s.c.a.i.q.c(o_2.INVALID_ARGS, errorMsg);
        }
    }


    public Playlist getPlaylistModel() {
        return _playlist;
    }

    public long getTrackId() {
        return id.c();
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "Id"
            )
    )
    public void id() {
    }



    @s.c.a.f.c.d(
            out = {
                    @f(
                            name = "Token",
                            stateVariable = "IdArrayToken"
                    ), @f(
                            name = "Array",
                            stateVariable = "IdArray"
                    )
            }
    )
    public void idArray() {
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "IdArrayChanged"
            )
    )
    public boolean idArrayChanged(@e(
            name = "Token",
            stateVariable = "IdArrayToken"
    ) h0 token) {
        // Any difference counts as a change, so a token held across several edits still reports
        // true.
        return token.c() != idArrayToken.c();
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "NewId",
                    stateVariable = "Id"
            )
    )
    public h0 insert(@e(
            name = "AfterId",
            stateVariable = "Id"
    ) h0 afterId, @e(
            name = "Uri"
    ) String uri, @e(
            name = "Metadata"
    ) String metadata) throws s.c.a.i.q.c {

        // The resolver may replace uri and metadata before they are stored; a null result keeps
        // the originals.
        if (_transcodeUrlFactory != null) {
            AbstractRenderer.StreamUrlResolver streamUrlResolver = _transcodeUrlFactory;
            NameValuePair pair = streamUrlResolver.resolveUrl(uri, metadata);
            if (pair != null) {
                uri = pair.key;
                metadata = pair.value;
            }
        }
        Long newId = _playlist.insertEntry(afterId.c(), uri, metadata);
        // A null id from insertEntry is reported as INVALID_ARGS, with no change to the playlist.
        if (newId == null) {
            String errorMsg = "Cannot insert track in playlist";
            logw(String.format(Locale.ROOT, "cannot insert track after id=%d", afterId.c()));
            throw new s.c.a.i.q.c(o_2.INVALID_ARGS, errorMsg);
        }

        logi(String.format(Locale.ROOT, "inserted track afterId=%d, newId=%d, uri=%s, meta=%s", afterId.c(), newId, uri, metadata));
        return new h0(newId);
    }

    public boolean load(String playlistName, s.c.a.k.d addressRewriter) {
        return _playlist.loadFromFile(playlistName, addressRewriter);
    }

    @s.c.a.f.c.d
    public void next() throws s.c.a.i.q.c {
        PlaylistEntry prevItem = getNextItem(_curItem);
        if (prevItem != null)
            setCurItemAndDoAction(prevItem, true);
    }

    @Override
    public void onPausedChanged(final boolean paused) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Leaving pause always maps to Playing.
                if (paused)
                    transportState = TransportState.Paused;
                else
                    transportState = TransportState.Playing;
                firePropertyChange("TransportState");
            }
        });
    }

    ScheduledThreadPoolExecutor _persistExecutorService;
    ScheduledFuture<?> _persistTask;
    ConfigPersister _configPersister;

    @Override
    public void onPlaylistChanged(final boolean fireEvent) {
        idArray = _playlist.encodeIds();
        idArrayToken.d(true);
        if (fireEvent)
            firePropertyChange("IdArray");

        // The path is read now, so the save uses the persister path as it was at the last change.
        final String path = _configPersister == null ? null : _configPersister.getPath2();
        if (_persistExecutorService == null) {
            org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder threadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
            threadFactoryBuilder.namingPattern(String.format("PlaylistService-Persist: %s", getFriendlyName()));
            org.apache.commons.lang3.concurrent.BasicThreadFactory chronosThreadFactory = threadFactoryBuilder.build();
            // A single thread, so two saves never run at the same time. It is created on the first
            // change and released only by shutdown.
            _persistExecutorService = new ScheduledThreadPoolExecutor(1, chronosThreadFactory);
            try {
                // If the platform rejects this call, the error is ignored. Cancelled saves then
                // stay queued until their delay runs out, and they do nothing.
                _persistExecutorService.setRemoveOnCancelPolicy(true);
            } catch (java.lang.IllegalAccessError e) {
            }
        }

        // cancel(false) does not interrupt a save that is already running; only a pending one is
        // dropped.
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

    @Override
    public void onPlaylistCleared() {
        try {
            setCurItemAndDoAction(null, false);
        } catch (s.c.a.i.q.c e) {
            logw("onPlaylistCleared: could not stop playback: " + e);
        }
    }


    @Override
    public void onPlaylistItemDeleted(PlaylistEntry removedItem) {
        if (transportState != TransportState.Stopped) {
            if (_curItem == removedItem) {
                try {
                    stop();
                } catch (s.c.a.i.q.c e) {
                    logw("onPlaylistItemDeleted: stop failed: " + e);
                }
            } else if (_nextItem == removedItem) {
                setNextItem(getNextItem(_nextItem));
            }
        }
        // The deleted entry is taken out of whichever shuffle list holds it, so later steps cannot
        // return it.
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

    @Override
    public void onPlaylistItemInserted(PlaylistEntry newItem) {
        if (shuffle)
            _unshuffledItems.add(newItem);
        if (_curItem == null) {
            setCurItem(newItem);
            return;
        }

        // With nothing queued, in order mode only an entry appended at the end is queued, since
        // only that one can follow a current item that was last.
        if (_nextItem == null) {
            if (shuffle)
                setNextItem(getNextItem(_curItem));
            else if (newItem.getIndex() == _playlist.size() - 1)
                setNextItem(newItem);
            return;
        }

        // In order mode, the queued track changes only when the new entry lands directly after the
        // current one.
        if (!shuffle) {
            if (getNextItem(_curItem) == newItem)
                setNextItem(newItem);
        }
    }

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


    @s.c.a.f.c.d
    public void pause() throws s.c.a.i.q.c {
        try {
            _player.pause();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @s.c.a.f.c.d
    public void play() throws s.c.a.i.q.c {
        play(false);
    }

    /**
     * The current track is sent to the player before each play, so the renderer plays the selected
     * item. Throws ACTION_FAILED when nothing is selected.
     */
    public void play(boolean withAction) throws s.c.a.i.q.c {
        if (_curItem == null)
            throw new s.c.a.i.q.c(o_2.ACTION_FAILED, "No item to play");

        if (_onActionListener != null)
            _onActionListener.setFlag("Play", s.c.a.j.j.a.t());

        _player.setTrack(_curItem.getUri(), _curItem.getMetadata());
        try {
            _player.play(withAction);
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @s.c.a.f.c.d
    public void previous() throws s.c.a.i.q.c {
        PlaylistEntry prevItem = getPrevItem(_curItem);
        if (prevItem != null)
            setCurItemAndDoAction(prevItem, true);
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "ProtocolInfo"
            )
    )
    public void protocolInfo() {
    }

    @s.c.a.f.c.d(
            out = {
                    @f(
                            name = "Uri"
                    ), @f(
                    name = "Metadata"
            )
            }
    )
    public void read(@e(
            name = "Id"
    ) h0 idValue) throws s.c.a.i.q.c {
        PlaylistEntry item = _playlist.getById(idValue.c());
        if (item == null)
            throw new s.c.a.i.q.c(o_2.INVALID_ARGS, String.format("Invalid track id: %d", idValue.c()));
        uri = item.getUri();
        metadata = item.getMetadata();
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "TrackList"
            )
    )
    public String readList(@e(
            name = "IdList"
    ) String idList) throws s.c.a.i.q.c {
        List<Long> idsToFetch = new ArrayList<Long>();

        // An empty IdList returns every entry in playlist order. Otherwise ids are space-separated
        // and one non-numeric token fails the whole action. Unknown numeric ids are skipped with a
        // warning, so the list may hold fewer tracks than requested, and repeated ids appear
        // repeatedly.
        if (idList.length() == 0) {
            for (PlaylistEntry entry : _playlist.getEntries())
                idsToFetch.add(entry.getId());
        } else {
            for (String s : org.apache.commons.lang3.StringUtils.split(idList, ' ')) {
                try {
                    idsToFetch.add(Long.parseLong(s));
                } catch (NumberFormatException ignored) {
                    throw new s.c.a.i.q.c(o_2.ACTION_FAILED, String.format("not a valid track id: %s", s));
                }
            }
        }

        // generate XML requires XmlSerializer instance
        try {

            XmlSerializer xmlSerializer = s.h.c.e.d();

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
            return outputStream.toString("UTF-8");

        } catch (Exception e) {
            logw("failed to generate XML: " + e);
            throw new s.c.a.i.q.c(o_2.ACTION_FAILED, "failed to generate XML");
        }
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "Repeat"
            )
    )
    public void repeat() {
    }

    @s.c.a.f.c.d
    public void seekId(@e(
            name = "Value",
            stateVariable = "Id"
    ) h0 idValue) throws s.c.a.i.q.c {
        PlaylistEntry item = _playlist.getById(idValue.c());
        if (item == null)
            throw new s.c.a.i.q.c(o_2.INVALID_ARGS, String.format("Invalid track id: %d", idValue.c()));
        setCurItemAndDoAction(item, true);
        // An explicit seek starts a new shuffle cycle.
        resetShuffle();
    }

    @s.c.a.f.c.d
    public void seekIndex(@e(
            name = "Value",
            stateVariable = "Index"
    ) h0 indexValue) throws s.c.a.i.q.c {
        PlaylistEntry item = _playlist.getAt(indexValue.c().intValue());
        if (item == null)
            throw new s.c.a.i.q.c(o_2.INVALID_ARGS, String.format("Invalid track position: %d", indexValue.c()));

        setCurItemAndDoAction(item, true);
        resetShuffle();
    }

    @s.c.a.f.c.d
    public void seekSecondAbsolute(@e(
            name = "Value",
            stateVariable = "Absolute"
    ) h0 value) throws s.c.a.i.q.c {
        try {
            _player.seek(value.c());
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }

    @s.c.a.f.c.d
    public void seekSecondRelative(@e(
            name = "Value",
            stateVariable = "Relative"
    ) int seconds) {
        logUnimplementedAction("SeekSecondRelative");
    }

    public void setConfigPersister(ConfigPersister configPersister) {
        _configPersister = configPersister;
    }

    /**
     * Id becomes 0 when there is no item. The Id event is fired even when the id is unchanged.
     */
    void setCurItem(PlaylistEntry currentItem) {
        if (currentItem == null)
            logf("setCurItem: none");
        else
            logf(String.format(Locale.ROOT, "setCurItem: pos: %d", currentItem.getIndex()));
        _curItem = currentItem;
        id = _curItem == null ? new h0(0) : new h0(_curItem.getId());
        firePropertyChange("Id");
        if (_configPersister != null)
            _configPersister.setVersion(id.c());
    }

    /**
     * Plays the new item when doPlay is set or something is already playing; a null item stops
     * playback instead. The next track is computed last so that it always follows the new current
     * item. When stopped and doPlay is false, only the selection changes.
     */
    public void setCurItemAndDoAction(PlaylistEntry currentItem, boolean doPlay) throws s.c.a.i.q.c {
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

    @s.c.a.f.c.d
    public void setRepeat(
            @e(
                    name = "Value",
                    stateVariable = "Repeat"
            ) boolean value) {
        // Unchanged values return early, so no event is sent. The next track is recomputed because
        // repeat decides what follows the last entry.
        if (this.repeat == value)
            return;
        repeat = value;
        setNextItem(getNextItem(_curItem));
        firePropertyChange("Repeat");
        if (_configPersister != null)
            _configPersister.setAutoSave(this.repeat);
    }

    @s.c.a.f.c.d
    public void setShuffle(
            @e(
                    name = "Value",
                    stateVariable = "Shuffle"
            ) boolean value) {
        if (this.shuffle == value)
            return;
        shuffle = value;
        resetShuffle();
        // The next track is re-queued only if one was queued, so a stopped-at-end state stays
        // without a next track. Turning shuffle off leaves the queued next track as it was.
        if (shuffle && _nextItem != null)
            setNextItem(getNextItem(_curItem));
        firePropertyChange("Shuffle");

        if (_configPersister != null)
            _configPersister.setEnabled(this.shuffle);
    }

    /**
     * An unknown id is only logged. Unlike seekId, this neither starts nor stops playback.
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

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "Shuffle"
            )
    )
    public void shuffle() {
    }

    public void shutdown() {
        if (_persistExecutorService == null)
            return;
        _persistExecutorService.shutdown();
    }


    @s.c.a.f.c.d
    public void stop() throws s.c.a.i.q.c {
        try {
            _player.stop();
        } catch (Exception e) {
            handlePlayerException(e);
        }
    }


    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "TracksMax"
            )
    )
    public void tracksMax() {
    }

    @s.c.a.f.c.d(
            out = @f(
                    name = "Value",
                    stateVariable = "TransportState"
            )
    )
    public void transportState() {
    }

}
