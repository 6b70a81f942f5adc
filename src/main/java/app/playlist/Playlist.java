/*
 * Keeps an ordered playlist of entries, each a URI plus DIDL metadata under a generated id,
 * indexed by list position, by id and by URI. Insertions and removals shift the index stored in
 * each later entry so that every entry's index equals its list position. They then notify
 * listeners with a per-entry event followed by a change event. Loading clears the playlist and
 * reinserts each item after the previous one; saving rebuilds DIDL from each entry's metadata into
 * a file container.
 */
package app.playlist;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.FilePlaylistContainer;
import com.evvera.upnp.utils.didl.LinnPlaylist;
import com.evvera.upnp.utils.didl.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.StopWatch;

import org.jupnp.registry.Registry;

public class Playlist {

    private static Logger logger = Logger.getLogger(Playlist.class.getName());

    Map<Long, PlaylistEntry>  entriesById = new HashMap<Long, PlaylistEntry>();
    ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
    /**
     * Two entries with the same URI leave only the later one mapped, and removing either of them
     * drops the mapping.
     */
    Map<String, PlaylistEntry>  entriesByUri = new HashMap<String, PlaylistEntry>();
    /**
     * Ids start at 1 and are not reused, even after clear; insertEntry treats 0 as insert at the
     * front.
     */
    long idCounter = 0;
    List<PlaylistListener> listeners = new ArrayList<PlaylistListener>();
    /**
     * Times the gap between insertions to decide whether the change event asks for a full refresh.
     */
    StopWatch stopwatch = new StopWatch();

    private long nextId() {
        return ++idCounter;
    }

    public void addListener(PlaylistListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners hear of the deletion while the entry is still in every index and keeps its
     * position; an unknown id returns false with no events.
     */
    public boolean removeEntry(long id) {
        PlaylistEntry entry = entriesById.get(id);

        if (entry == null) {
            return false;
        }
        fireItemDeleted(entry);

        // Later entries are renumbered first, while entry.getIndex() still gives the removal
        // position; removing index 1 of four entries turns indexes 2,3 into 1,2.
        for (int i = entry.getIndex() + 1; i < entries.size(); i++) {
            PlaylistEntry e = entries.get(i);
            e.setIndex(e.getIndex() - 1);
        }

        entries.remove(entry.getIndex());

        entriesByUri.remove(entry.getUri());

        entriesById.remove(id);


        fireChanged(false);
        return true;
    }

    /**
     * Fires no events on an empty playlist; otherwise it fires cleared and then a full-refresh
     * change. idCounter is not reset.
     */
    public void clear() {
        if(entriesById.isEmpty())
            return;

        entriesById.clear();
        entriesByUri.clear();
        entries.clear();
        fireCleared();
        fireChanged(true);
    }

    public PlaylistEntry getFirst() {
        if(entries.isEmpty())
            return null;

        return entries.get(0);
    }

    /**
     * Packs each id as four big-endian bytes in playlist order, keeping only the low 32 bits; id
     * 258 becomes 00 00 01 02.
     */
    public byte[] encodeIds() {
        byte[] idArray = new byte[entries.size() * 4];
        int index = 0;

        for (PlaylistEntry entry : entries) {
            long id = entry.getId();
            idArray[index++] = (byte) ((id & 0xff000000L) >> 24);
            idArray[index++] = (byte) ((id & 0x00ff0000L) >> 16);
            idArray[index++] = (byte) ((id & 0x0000ff00L) >>  8);
            idArray[index++] = (byte) ((id & 0x000000ffL));
        }
        return idArray;
    }

    public int size() {
        return entries.size();
    }

    public PlaylistEntry getById(long id) {
        return entriesById.get(id);
    }

    /**
     * Any position outside the list gives null instead of an exception.
     */
    public PlaylistEntry getAt(int pos) {
        if(pos < 0  || pos >= entries.size())
            return null;

        return entries.get(pos);
    }

    public ArrayList<PlaylistEntry> getEntries() {
        return entries;
    }


    /**
     * afterId 0 inserts at the front, and an unknown afterId returns null with no change.
     * Otherwise the entry goes right after afterId: after index 2 it lands at 3, and every later
     * index grows by one.
     */
    public Long insertEntry(long afterId, String uri, String metadata) {
        int afterPos;

        if(afterId == 0) {
            afterPos = 0;
        } else {
            PlaylistEntry afterEntry = entriesById.get(afterId);
            if (afterEntry == null) {
                return null;
            }
            afterPos = afterEntry.getIndex() + 1;
        }

        long newId = nextId();
        PlaylistEntry entry = new PlaylistEntry(newId, afterPos, uri, metadata);

        entriesById.put(newId, entry);
        entriesByUri.put(uri, entry);
        entries.add(afterPos, entry);

        // Starts past the new entry, whose index is already correct.
        for (int i = afterPos + 1; i < entries.size(); i++) {
            PlaylistEntry e = entries.get(i);
            e.setIndex(e.getIndex() + 1);
        }

        fireItemInserted(entry);

        boolean  changed = false;
        // ask for a full refresh when the previous insertion was more than 2 s ago
        if (stopwatch.getElapsed() > 2000) {
            changed = true;
        }
        // Restarted on every insertion, so in a burst of inserts under 2 s apart only the first
        // can ask for a full refresh.
        stopwatch.restart();

        fireChanged(changed);

        return newId;
    }

    /**
     * Returns false and leaves the playlist untouched when reading or parsing fails, warning on
     * every failure except a missing file. On success the playlist is replaced, even when no item
     * is usable.
     */
    public boolean loadFromFile(String path, Registry addressRewriter) {
        LinnPlaylist linnPlaylist;

        try {
            InputStream inputStream = new FileInputStream(path);
            String text = CommonUtils.readStreamAsText(inputStream);
            linnPlaylist = new LinnPlaylist(text);
        } catch (Exception e) {
            if(!(e instanceof FileNotFoundException)) {
                logger.warning("could not load playlist: " + e);
            }
            return false;
        }

        List<DIDLItem> items = linnPlaylist.getItems();

        // With a registry given, each item's address goes through replaceIpAddress before its
        // metadata is serialized.
        if (addressRewriter != null) {
            for (DIDLItem item : items) {
                item.replaceIpAddress(addressRewriter);
            }
        }


        // Cleared only after the file has been parsed.
        clear();
        // Chains insertions so each item goes after the one inserted before it, starting from 0,
        // which means the front; file order is thus kept.
        long lastInsertedId  = 0;
        for (DIDLItem item : items) {
            List<Resource> resources = item.getResources();
            // The entry URI comes from the first resource, so items with none are skipped.
            if (resources.isEmpty()) {
                continue;
            }
            Resource resource = resources.get(0);

            DIDLLite didl = new DIDLLite();
            didl.addObject(item);
            try {
                // On a serialization failure the assignment is skipped, so the next item still
                // goes after the last one that succeeded.
                lastInsertedId = insertEntry(lastInsertedId, resource.getURI(), didl.serialize(null));
            } catch (Exception e) {
                logger.warning("could not serialize item: " + item.getTitle());
            }
        }

        return true;
    }

    protected void fireChanged(boolean fullRefreshNeeded) {
        for(PlaylistListener listener : listeners)
            listener.onPlaylistChanged(fullRefreshNeeded);
    }

    protected void fireCleared() {
        for(PlaylistListener listener : listeners)
            listener.onPlaylistCleared();
    }

    protected void fireItemDeleted(PlaylistEntry entry) {
        for(PlaylistListener listener : listeners)
            listener.onPlaylistItemDeleted(entry);
    }

    protected void fireItemInserted(PlaylistEntry entry) {
        for(PlaylistListener listener : listeners) {
            listener.onPlaylistItemInserted(entry);
        }
    }

    /**
     * Entries whose metadata cannot be parsed are skipped with a warning; false is returned only
     * when savePlaylist throws.
     */
    public boolean saveToFile(String playlistFile) {
        File f = new File(playlistFile);
        FilePlaylistContainer filePlaylistContainer = new FilePlaylistContainer(f, null);

        for (PlaylistEntry entry : entries) {
            try {
                DIDLLite didl = DIDLLite.create(entry.getMetadata());
                filePlaylistContainer.addChildren(didl, false);
            } catch (Exception e) {
                logger.warning("cannot create DIDL from: " + entry.getMetadata());
            }
        }

        try {
            filePlaylistContainer.savePlaylist();
        } catch (Exception e) {
            logger.warning("could not save " + playlistFile + ": " + e);
            return false;
        }

        return true;
    }


    /**
     * The flag passed to onPlaylistChanged is true after clear and after an insertion more than 2
     * s after the previous one, and false after a removal.
     */
    public interface PlaylistListener {
        public void onPlaylistItemDeleted(PlaylistEntry playlistEntry);
        public void onPlaylistItemInserted(PlaylistEntry playlistEntry);
        public void onPlaylistChanged(boolean fullRefreshNeeded);
        public void onPlaylistCleared();
    }
}
