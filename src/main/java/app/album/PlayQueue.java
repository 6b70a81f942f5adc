/*
 * Holds the ordered items for playback along with a track-id index, a selected item, a transport
 * state, a shuffle order and an album-grouped view, and reports changes to registered listeners.
 * Mutators such as appendItems, insertItems, moveItem and removeItems edit items and the id map
 * and extend or trim shuffleOrder when shuffled. They then call regroupAlbums to rebuild albums
 * and albumOrder before notifying. nextItem and previousItem walk either shuffleOrder through
 * shuffleIndex or items relative to the selected item. size and getEntryAt index the grouped view,
 * while count and getItemAt index the flat item list.
 */
package app.album;

import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class PlayQueue {
    private static final Logger logger = Logger.getLogger(PlayQueue.class.getName());

    // max number of items
    private int maxSize = Integer.MAX_VALUE;
    protected List<PlayQueueListener> listeners = new ArrayList<PlayQueueListener>();

    /**
     * Reported through setState and to every newly added listener; setStateSilently changes it
     * without notifying.
     */
    Player.TransportState2 state = Player.TransportState2.Stopped;

    protected List<DIDLItem> items = new ArrayList<DIDLItem>();
    /**
     * Must be kept in step with items by every mutator; items that share a track id leave only the
     * last one put here.
     */
    protected LinkedHashMap<Long, DIDLItem> itemsByTrackId = new LinkedHashMap<Long, DIDLItem>();

    /**
     * NullItem stands for no selection; nextItem treats a selection missing from items as a
     * request to start from the first item.
     */
    protected DIDLItem selectedItem = DIDLItem.NullItem;
    /**
     * When false, regroupAlbums returns at once and leaves albums and albumOrder as they last
     * were.
     */
    protected boolean grouping = true;



    /**
     * Base class with empty bodies, so a listener overrides only the callbacks it needs.
     */
    public static class PlayQueueListener {
        public void onItemMoved(DIDLItem item, int oldPosition, int newPosition) {
        }
        public void onItemsInserted(List<DIDLItem> tracks) {
        }
        public void onItemsRemoved(List<DIDLItem> tracks) {
        }
        public void onReordered() {
        }
        public void onCleared() {
        }
        public void onSelectionChanged(DIDLItem item) {
        }
        public void onStateChanged(Player.TransportState2 state) {
        }
    }

    private void notifyItemMoved(DIDLItem item, int oldPosition, int newPosition) {
        // Structural notifications raise the updating flag before calling listeners; selection and
        // state notifications leave it alone.
        setUpdating(true);
        for(PlayQueueListener listener : listeners) {
            listener.onItemMoved(item, oldPosition, newPosition);
        }
    }

    private void notifyItemsInserted(List<DIDLItem> items) {
        setUpdating(true);
        onBatchUpdate(true);
        for(PlayQueueListener listener : listeners) {
            listener.onItemsInserted(items);
        }
    }

    private void notifyItemsRemoved(List<DIDLItem> items) {
        setUpdating(true);
        for(PlayQueueListener listener : listeners) {
            listener.onItemsRemoved(items);
        }
    }

    private void notifyReordered() {
        setUpdating(true);
        for(PlayQueueListener listener : listeners) {
            listener.onReordered();
        }
    }

    private void notifyCleared() {
        setUpdating(true);
        for(PlayQueueListener listener : listeners) {
            listener.onCleared();
        }
    }


    private void notifySelectionChanged(DIDLItem item) {
        for(PlayQueueListener listener : listeners) {
            listener.onSelectionChanged(item);
        }
    }

    private void notifyStateChanged(Player.TransportState2 state) {
        for(PlayQueueListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    public Player.TransportState2 getState() {
        return state;
    }

    protected boolean updating = false;
    protected boolean shuffled = false;
    protected boolean repeat = false;

    // shuffle
    protected List<DIDLItem> shuffleOrder = new ArrayList<DIDLItem>();
    protected boolean needsRefresh;
    /**
     * Position in shuffleOrder of the entry last returned by nextItem or previousItem; -1 means
     * none has been taken yet, so the first nextItem returns entry 0.
     */
    int shuffleIndex = -1;

    // album mode
    protected List<Album2> albums = new ArrayList<Album2>();
    /**
     * Keyed by each album's first-item key, so two separate runs with the same key leave only the
     * later album here while both stay in albums.
     */
    protected HashMap<String, Album2> albumsByKey = new HashMap<String, Album2>();

    // when the queue is grouped, albumOrder contains either albums or items.
    protected List<Object> albumOrder = new ArrayList<Object>();

    /**
     * Appends the album header followed by its items, so albums of 2 and 3 tracks give seven
     * entries: A, a1, a2, B, b1, b2, b3.
     */
    private void addAlbum(Album2 album) {
        albumOrder.add(album);
        albumOrder.addAll(album.getItems());
        albums.add(album);
        albumsByKey.put(album.getKey(), album);
    }

    /**
     * Rebuilds the album view from scratch by splitting items into runs of adjacent items with
     * equal album keys, naming each album after its run's first item. Keys X, X, Y, X give three
     * albums X(2), Y(1), X(1), because only adjacency counts.
     */
    public void regroupAlbums() {
        if(!grouping)
            return;

        albums.clear();
        albumsByKey.clear();
        albumOrder.clear();

        if(items.isEmpty())
            return;

        String album = items.get(0).getAlbum();
        String albumKey = items.get(0).getAlbumKey();
        List<DIDLItem> albumTracks = new ArrayList<DIDLItem>();

        for(int i = 0; i < items.size(); i++) {
            DIDLItem item = items.get(i);
            // An item with a null key always starts a new run, even right after another null-key
            // item, because equals is tried only on a non-null key.
            boolean newAlbum = !(item.getAlbumKey() != null && item.getAlbumKey().equals(albumKey));
            if(newAlbum) {
                Album2 newAlbum2 = new Album2(album, albumTracks);
                addAlbum(newAlbum2);
                album = item.getAlbum();
                albumKey = item.getAlbumKey();
                albumTracks = new ArrayList<DIDLItem>();
            }

            albumTracks.add(item);
        }

        // The last run is flushed after the loop, since no later key change closes it.
        Album2 newAlbum2 = new Album2(album, albumTracks);
        addAlbum(newAlbum2);
    }

    public boolean containsTrackId(long trackId) {
        return itemsByTrackId.containsKey(trackId);
    }
    public boolean contains(DIDLItem item) {
        return items.contains(item);
    }


    /**
     * Inserts each item at its paired index in turn, so later indexes must allow for earlier
     * insertions and must lie within the list at that moment. Insertion stops once maxSize is
     * reached, and listeners hear only of the items actually added.
     */
    public void insertItems(List<DIDLItem> newItems, List<Integer> indexList) {
        if(newItems.isEmpty())
            return;

        if(newItems.size() != indexList.size()) {
            logger.warning("mismatch between item and position counts");
            return;
        }

        List<DIDLItem> insertedItems = new ArrayList<DIDLItem>();
        for(int i = 0; i < newItems.size() && items.size() < maxSize; i++) {
            DIDLItem item = newItems.get(i);
            int insertionIndex = indexList.get(i);
            items.add(insertionIndex, item);
            itemsByTrackId.put(item.getTrackId(), item);
            insertedItems.add(item);
        }

        // New items are shuffled among themselves and placed after the existing shuffle order, so
        // the current shuffle position is kept.
        if(shuffled)
            addToShuffleOrder(insertedItems);

        regroupAlbums();
        notifyItemsInserted(insertedItems);
    }
    /**
     * Builds consecutive indexes just after position: position 4 with three items gives 5, 6, 7,
     * keeping their given order. A position of -1 inserts at the front.
     */
    public void insertItemsAfter(List<DIDLItem> newItems, int position) {
        List<Integer> orderList = new ArrayList<Integer>();
        for(int i = 0; i < newItems.size(); i++)
            orderList.add(position + 1 + i);
        insertItems(newItems, orderList);
    }

    /**
     * Called with true before insertion notifications; the base class does nothing.
     */
    public void onBatchUpdate(boolean beginning) {
        return;
    }

    public boolean isUpdating() {
        return updating;
    }


    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Removes before reinserting, so positionTo is an index in the shortened list: moving 1 to 3
     * in A,B,C,D,E gives A,C,D,B,E.
     */
    public void moveItem(int positionFrom, int positionTo) {
        if(positionFrom == positionTo)
            return;

        DIDLItem item = items.remove(positionFrom);
        if(item == null)
            return;

        items.add(positionTo, item);

        regroupAlbums();
        notifyItemMoved(item, positionFrom, positionTo);
    }

    /**
     * Moves an item and gives it a new track id, rekeying the id map so lookups by the old id
     * fail. Unlike moveItem, it sends no listener notification.
     */
    public void reassignTrackId(int oldPosition, int newPosition, long newTrackId) {
        DIDLItem item = items.remove(oldPosition);
        if(item == null)
            return;

        itemsByTrackId.remove(item.getTrackId());
        item.setTrackId(newTrackId);
        items.add(newPosition, item);
        itemsByTrackId.put(newTrackId, item);

        regroupAlbums();
    }


    /**
     * Removes each item by equality. When an item sat at or before the current shuffle position,
     * it steps shuffleIndex back so the same item still comes next.
     */
    public void removeItems(List<DIDLItem> itemList) {
        for(DIDLItem item : itemList) {
            items.remove(item);
            itemsByTrackId.remove(item.getTrackId());

            int shuffleOrderIndex = shuffleOrder.indexOf(item);
            if(shuffleOrderIndex != -1) {
                shuffleOrder.remove(shuffleOrderIndex);
                // With shuffleIndex 3, removing shuffle entry 1 shifts the current entry to 2, so
                // the index becomes 2.
                if(shuffleOrderIndex <= shuffleIndex)
                    shuffleIndex--;
            }
        }

        // A removed selection moves to whatever nextItem now yields. In linear mode the old
        // selection is gone from items, so this is the first item; in shuffle mode the call
        // advances shuffleIndex.
        if(itemList.contains(selectedItem)) {
            DIDLItem nextItem = nextItem();
            if(nextItem == null)
                setSelectedItem(DIDLItem.NullItem);
            else
                setSelectedItem(nextItem);
        }

        regroupAlbums();
        notifyItemsRemoved(itemList);
        logger.info("removed " + itemList.size() + " items");
    }

    /**
     * Drops every item whose track id is absent from trackIds and keeps the shuffle state as
     * removeItems does. A removed selection becomes NullItem rather than the next item.
     */
    public void retainTrackIds(ArrayList<Long> trackIds) {
        List<Integer> positions = new ArrayList<Integer>();
        List<DIDLItem> itemList = new ArrayList<DIDLItem>();

        // collect the items whose track id is no longer present
        for(int i = 0; i < items.size(); i++) {
            DIDLItem item = items.get(i);
            long trackId = item.getTrackId();
            if(!trackIds.contains(trackId)) {
                positions.add(i);

                itemsByTrackId.remove(trackId);
                itemList.add(item);
                int shuffleOrderIndex = shuffleOrder.indexOf(item);
                if(shuffleOrderIndex != -1) {
                    shuffleOrder.remove(shuffleOrderIndex);
                    if(shuffleOrderIndex <= shuffleIndex)
                        shuffleIndex--;
                }

                if(selectedItem == item) {
                    setSelectedItem(DIDLItem.NullItem);
                }
            }
        }

        // remove from the end so earlier positions stay valid
        Collections.reverse(positions);
        for(int position : positions)
            items.remove(position);

        // Listeners hear nothing when every item was kept.
        if(!itemList.isEmpty()) {
            regroupAlbums();
            notifyItemsRemoved(itemList);
            logger.info("removed " + itemList.size() + " items");
        }
    }

    public void removeListener(PlayQueueListener listener) {
        listeners.remove(listener);
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * Stores the given list itself as the queue's storage and rebuilds the id map and shuffle
     * order from it. The selection is kept even if it is not among the new items.
     */
    public void setItems(List<DIDLItem> items) {
        this.items = items;
        itemsByTrackId.clear();
        shuffleOrder.clear();
        shuffleIndex = -1;
        for(DIDLItem item : items)
            itemsByTrackId.put(item.getTrackId(), item);
        if(shuffled)
            addToShuffleOrder(items);
        regroupAlbums();
        notifyItemsInserted(items);
    }


    /** Set when items changed in place (e.g. a new subtitle), so that a renderer's copy is rebuilt. */
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * An unknown id selects NullItem, and listeners are still notified.
     */
    public void selectByTrackId(long trackId) {
        selectedItem = itemsByTrackId.get(trackId);
        if(selectedItem == null) {
            logger.warning("couldn't find item trackId = " + trackId);
            selectedItem = DIDLItem.NullItem;
        }
        else
            logger.info("selected item: " + selectedItem);
        notifySelectionChanged(selectedItem);
    }

    public void setSelectedItem(DIDLItem item) {
        if(item == null)
            logger.warning("WTF setSelectedItem: null");
        selectedItem = item;
        notifySelectionChanged(item);
    }

    /**
     * Matches on DIDL id through findById, so a copy selects the instance held in the queue; with
     * no match, the given item itself is selected.
     */
    public void selectEquivalent(DIDLItem item) {
        DIDLItem equivalentItem = findById(item);
        if(equivalentItem == null)
            equivalentItem = item;

        setSelectedItem(equivalentItem);
    }

    /**
     * position must be non-negative; a position at or beyond count returns false and leaves the
     * selection unchanged.
     */
    public boolean selectAt(int position) {
        if(position >= items.size())
            return false;

        selectedItem = items.get(position);
        if(selectedItem == null) {
            logger.warning("couldn't find item item at pos " + position);
            selectedItem = DIDLItem.NullItem;
        }
        else {
            logger.info("selected item: " + selectedItem);
        }
        notifySelectionChanged(selectedItem);
        return true;
    }

    /**
     * Rebuilds shuffleOrder from scratch without the selected item, so the first nextItem returns
     * another item; turning shuffle off discards the order.
     */
    public void setShuffle(boolean shuffle) {
        shuffled = shuffle;
        shuffleOrder.clear();
        shuffleIndex = -1;
        if(shuffled) {
            ArrayList<DIDLItem> itemsCopy = (ArrayList<DIDLItem>) ((ArrayList<DIDLItem>)items).clone();
            itemsCopy.remove(selectedItem);
            addToShuffleOrder(itemsCopy);
        }
    }

    public void setState(Player.TransportState2 state) {
        this.state = state;
        notifyStateChanged(this.state);
    }

    public void setStateSilently(Player.TransportState2 state) {
        this.state = state;
    }

    /**
     * Shuffles whole albums and rewrites items as their concatenation, so each album's tracks stay
     * together. albumOrder and items are rebuilt straight from albums, not through regroupAlbums.
     */
    public void reshuffleAlbums() {
        albumOrder.clear();
        Collections.shuffle(albums);
        items.clear();
        for(Album2 album : albums) {
            albumOrder.add(album);
            albumOrder.addAll(album.getItems());
            items.addAll(album.getItems());
        }
        notifyReordered();
    }

    /**
     * Shuffles a copy, so the caller's list keeps its order, then appends it to the existing
     * order.
     */
    public void addToShuffleOrder(List<DIDLItem> itemList) {
        List<DIDLItem> shuffleList = new ArrayList<DIDLItem>();
        shuffleList.addAll(itemList);
        Collections.shuffle(shuffleList);
        shuffleOrder.addAll(shuffleList);
    }


    /**
     * Adds items at the end up to maxSize and returns only those actually added. If the queue was
     * empty beforehand, the first item is selected after listeners hear of the insertion.
     */
    public List<DIDLItem> appendItems(List<DIDLItem> newItems) {
        List<DIDLItem> appendedItems = new ArrayList<DIDLItem>();
        if(newItems.isEmpty())
            return appendedItems;

        boolean wasEmpty = isEmpty();

        int insertionPoint = count();
        for(int i = 0; i < newItems.size() && items.size() < maxSize; i++) {
            DIDLItem item = newItems.get(i);

            items.add(insertionPoint, item);
            itemsByTrackId.put(item.getTrackId(), item);
            appendedItems.add(item);
            insertionPoint++;
        }

        if(shuffled)
            addToShuffleOrder(appendedItems);
        regroupAlbums();

        notifyItemsInserted(appendedItems);

        if(wasEmpty)
            selectAt(0);

        return appendedItems;
    }

    /**
     * Reorders items themselves, whereas setShuffle leaves items in place and walks a separate
     * order.
     */
    public void shuffleItems() {
        Collections.shuffle(items);
        regroupAlbums();
        notifyReordered();
    }

    /**
     * Replays the current items, selection and state so the listener starts in sync; the replay
     * happens even when the listener was already registered.
     */
    public void addListener(PlayQueueListener listener) {
        if(!listeners.contains(listener))
            listeners.add(listener);
        listener.onItemsInserted(items);
        listener.onSelectionChanged(selectedItem);
        listener.onStateChanged(state);
    }


    public void clear() {
        reset(true);
    }

    /**
     * Copies items before clearing so listeners receive what was removed. With clearSelectedItem
     * false, the old selection stays set although it is no longer queued.
     */
    public void reset(boolean clearSelectedItem) {
        List<DIDLItem> removedItems = new ArrayList<DIDLItem>();
        for(DIDLItem item : items)
            removedItems.add(item);
        items.clear();
        itemsByTrackId.clear();
        shuffleOrder.clear();
        shuffleIndex = -1;
        albums.clear();
        albumsByKey.clear();
        albumOrder.clear();

        if(clearSelectedItem)
            setSelectedItem(DIDLItem.NullItem);

        notifyItemsRemoved(removedItems);
        notifyCleared();
    }

    /**
     * Linear search that compares DIDL ids with equals, so item.getId() must not be null.
     */
    public DIDLItem findById(DIDLItem item) {
        for(DIDLItem item2 : items) {
            if(item.getId().equals(item2.getId()))
                return item2;
        }
        return null;
    }

    /**
     * Counts album headers as well as items, so it differs from count() whenever albums exist.
     */
    public int size() {
        return albumOrder.size();
    }

    // album view, returns either a DIDLItem or an Album2
    public Object getEntryAt(int position) {
        return albumOrder.get(position);
    }

    // item iteration mode
    public DIDLItem getItemAt(int position) {
        return items.get(position);
    }

    public int count() {
        return items.size();
    }


    public int indexOfItem(DIDLItem item) {
        return items.indexOf(item);
    }

    public List<DIDLItem> getItems() {
        return items;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * In shuffle mode this advances shuffleIndex, so calling it just to peek moves the position;
     * in linear mode it only reads the selection.
     */
    public DIDLItem nextItem() {
        if(shuffled) {
            // At the end of the shuffle order, repeat wraps to entry 0; without repeat it returns
            // null and leaves shuffleIndex on the last entry.
            if(shuffleIndex + 1 == shuffleOrder.size()) {
                if(repeat) {
                    if(shuffleOrder.isEmpty())
                        return null;
                    shuffleIndex = 0;
                    return shuffleOrder.get(0);
                }
                else
                    return null;
            }
            else
                return shuffleOrder.get(++shuffleIndex);
        }
        else {
            // For A,B,C: with B selected this returns C; with C selected it returns A only under
            // repeat.
            int selectedIndex = items.indexOf(selectedItem);
            if(selectedIndex == -1) {
                if(isEmpty())
                    return null;
                else
                    return items.get(0);
            }
            if(selectedIndex == items.size() - 1) {
                if(repeat)
                    return items.get(0);
                else
                    return null;
            }
            return items.get(selectedIndex + 1);
        }
    }


    /**
     * In shuffle mode this steps shuffleIndex back, returning null at index 0 or -1; linear mode
     * never wraps, even with repeat.
     */
    public DIDLItem previousItem() {
        if(shuffled) {
            if(shuffleIndex - 1 < 0)
                return null;
            else
                return shuffleOrder.get(--shuffleIndex);
        }
        else {
            int selectedIndex = items.indexOf(selectedItem);
            if(selectedIndex == -1 || selectedIndex == 0)
                return null;
            return items.get(selectedIndex - 1);
        }
    }

    public DIDLItem getSelectedItem() {
        return selectedItem;
    }

    public int getSelectedIndex() {
        return indexOfItem(selectedItem);
    }

    /**
     * Position of the selection in the grouped view, counting headers: with one album of three
     * tracks and its second track selected, this gives 2.
     */
    public int getSelectedEntryIndex() {
        return albumOrder.indexOf(selectedItem);
    }

    /**
     * Summed into a long, unlike the int total in Album2.
     */
    public long getTotalDuration() {
        long total = 0;
        for(DIDLItem item : items)
            total += item.getDuration();
        return total;
    }
}
