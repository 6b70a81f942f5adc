/*
 * Mirrors a Linn device's playlist into a local PlayQueue and edits that playlist through device
 * actions. Events arrive through PlaylistCallback: an IdArray value is parsed into track ids, ids
 * not yet in the queue are fetched in batches by readItems, and the results are merged into the
 * queue at their positions. Edits are sent to the device. Inserts run one at a time on a lazily
 * created single-thread executor and hold playlistLock, so IdArray events that arrive meanwhile
 * are skipped. Each insert batch ends by re-reading the device's id array and merging what it
 * added. Subclasses supply the device actions: insertItem, deleteItem, fetchItems, getTrackInfo
 * and getCurrentTrackId.
 */
package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.ReflectiveOutputAction;
import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import app.album.PlayQueue;
import app.audio.ThreadExecutor;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.PlaylistEditor;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

public abstract class AbstractPlaylistService extends LinnService implements PlaylistEditor, Player {
    /**
     * Local copy of the device queue, returned by getPlaylist; setPlaylist ignores its argument,
     * so this instance is never replaced.
     */
    protected PlayQueue playlist = new PlayQueue();
    /**
     * Stays true until processIdArray first runs to its end; an id array that fails to parse
     * returns early and leaves it set.
     */
    private boolean firstLoad = true;
    /**
     * Runs queue merges and listener notifications that start on background threads;
     * executeAndWait blocks the caller until the posted work finishes.
     */
    ThreadExecutor dispatcher = ThreadExecutor.create();
    final AbstractRenderer.ItemResolver itemResolver;
    /**
     * Held by insertItems for a whole insert batch; processIdArray only checks isLocked() and
     * drops the update instead of waiting.
     */
    protected ReentrantLock playlistLock = new ReentrantLock();

    public AbstractPlaylistService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS ds, AbstractRenderer.ItemResolver itemResolver) {
        super(controlPoint, service, ds);
        this.itemResolver = itemResolver;
    }

    /**
     * Receives the playlist service's evented variables and applies them to the local queue and
     * the listener; shuffleState and repeatState start null so the first event always notifies.
     */
    public class PlaylistCallback extends ServiceSubscription {
        byte lastIdArray[];
        Boolean shuffleState;
        Boolean repeatState;

        /**
         * Loads the first non-empty id array off the event thread and merges the result through
         * the dispatcher.
         */
        protected class IdArrayTask implements Runnable {
            ArrayList<Long> ids;

            public IdArrayTask(ArrayList<Long> ids) {
                this.ids = ids;
            }

            @Override
            public void run() {
                // The same placeholder object is passed to the start and the end notification of
                // the long operation.
                final AbstractRenderer.Placeholder placeholder = new AbstractRenderer.Placeholder();
                final List<DIDLItem> items = new ArrayList<DIDLItem>();
                final List<Integer> positions = new ArrayList<Integer>();
                try {
                    dispatcher.execute(new Runnable() {
                        public void run() {
                            listener.notifyLongOperation(0, true, placeholder);
                        }
                    });
                    // Runs on this background thread; only the notifications and the queue merge
                    // go to the dispatcher.
                    readItems(ids, items, positions, null);
                } finally {
                    // In a finally block so the end notification is always posted, even if
                    // readItems throws; items then holds whatever was fetched before the failure.
                    dispatcher.execute(new Runnable() {
                        public void run() {
                            playlist.insertItems(items, positions);
                            if (getCurrentTrackId() != null) {
                                playlist.selectByTrackId(getCurrentTrackId());
                            }
                            listener.notifyLongOperation(0, false, placeholder);
                        }
                    });
                }
            }
        }

        public PlaylistCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
            super(service, controlPoint);
        }

        @Override
        protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception defaultException, String defaultMsg) {
            LinnService.logger.warning(defaultMsg);
        }

        /**
         * Each variable is handled only when present in the event, so a partial update touches
         * only the matching state.
         */
        @Override
        public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> values) {
            // the device's queue size bounds the local queue (adds past it are refused)
            if (values.containsKey("TracksMax"))
                playlist.setMaxSize(((org.jupnp.model.types.UnsignedIntegerFourBytes) values.get("TracksMax").getValue()).getValue().intValue());
            // After merging a new id array, the selection is moved back to the device's current
            // track, because inserting items can shift which entry is selected.
            if (values.containsKey("IdArray")) {
                processIdArray((byte[]) values.get("IdArray").getValue());
                // if current track is not the same as selected, select it
                Long ctid = getCurrentTrackId();
                if (ctid != null && playlist.getSelectedItem().getTrackId() != ctid) {
                    playlist.selectByTrackId(ctid);
                }
            }

            Boolean v;
            // A null Shuffle value is ignored and keeps the previous state; the listener hears
            // only changes, plus the first value received.
            if (values.containsKey("Shuffle")) {
                v = (Boolean) values.get("Shuffle").getValue();
                if (v != null) {
                    if (shuffleState == null || v != shuffleState) {
                        listener.onShuffleChange(v);
                    }
                    shuffleState = v;
                }
            }

            // Repeat is handled like Shuffle, but a change is also pushed into the local queue
            // before the listener is told.
            if (values.containsKey("Repeat")) {
                v = (Boolean) values.get("Repeat").getValue();
                if (v != null) {
                    if (repeatState == null || v != repeatState) {
                        playlist.setRepeat(v);
                        listener.onRepeatChange(v);
                    }
                    repeatState = v;
                }
            }
        }

        /**
         * Id arrays are compared by content with the last one seen, so a repeated event with
         * identical bytes does no work.
         */
        public void processIdArray(byte idArray[]) {
            ArrayList<Long> ids;
            // A null array empties the local queue.
            if (idArray == null) {
                playlist.clear();
            } else {
                if (!Arrays.equals(idArray, lastIdArray)) {
                    lastIdArray = idArray;
                    ids = IdArray.parseIds(idArray);
                    // When parsing fails, lastIdArray is reset so that a later identical array is
                    // parsed again instead of being skipped as unchanged.
                    if (ids == null) {
                        lastIdArray = null;
                        return;
                    }
                    // the first non-empty id array is loaded on a background thread
                    if (firstLoad && ids.size() > 0) {
                        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder builder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
                        builder.namingPattern("AbstractPlaylistService-FirstIdArray");
                        ExecutorService executor = Executors.newSingleThreadExecutor(builder.build());
                        executor.execute(new IdArrayTask(ids));
                        // shutdown() does not cancel the submitted task; it lets the thread end
                        // once the task has run.
                        executor.shutdown();
                    } else {
                        // An insert in progress will merge the device list itself when it
                        // finishes, so this event is dropped rather than racing with it.
                        if (playlistLock.isLocked()) {
                            logger.info("processIdArray: ignoring update due to lock");
                        } else {
                            ArrayList<DIDLItem> newItems = new ArrayList<DIDLItem>();
                            ArrayList<Integer> newPositions = new ArrayList<Integer>();
                            readItems(ids, newItems, newPositions, null);
                            playlist.insertItems(newItems, newPositions);
                        }
                    }
                }
            }
            firstLoad = false;
        }
    }

    /**
     * Drops local entries whose ids are no longer on the device, then finds the ids still missing
     * and records each one's index in ids. Example: ids [10, 11, 12] with only 11 held locally
     * gives missingIds [10, 12] and positions [0, 2]. The missing items are fetched into items
     * with fetchItems. The caller merges items and positions into the queue.
     */
    private void readItems(ArrayList<Long> ids, List<DIDLItem> items, List<Integer> positions, StopCheck check) {
        playlist.retainTrackIds(ids);
        List<Long> missingIds = new ArrayList<Long>();
        int pos = 0;
        for (Long id : ids) {
            if (!playlist.containsTrackId(id)) {
                missingIds.add(id);
                positions.add(pos);
            }
            pos++;
        }
        if (missingIds.isEmpty()) {
            return;
        }
        try {
            logger.info("reading " + missingIds.size() + " new items to insert: " + missingIds);
            int start = 0;
            int end = 0;
            // Fetches at most 50 ids per call. Example: 120 missing ids are read as [0..50[,
            // [50..100[ and [100..120[. The loop ends when end reaches the list size.
            while (end != missingIds.size()) {
                // check is null at every call site here, so the loop always runs to completion
                // unless a fetch throws.
                if (check != null && check.isStopRequested()) {
                    return;
                }
                end = Math.min(start + 50, missingIds.size());
                logger.info("getting [" + start + ".." + end + "[");
                List<DIDLItem> newItems = fetchItems(missingIds.subList(start, end));
                items.addAll(newItems);
                start = end;
            }
        } catch (Exception ex) {
            logger.warning("readListAction: " + ex);
        }
    }

    public abstract long insertItem(long insertAfterId, String uri, String meta) throws org.jupnp.model.action.ActionException;

    /**
     * Appends after the last item's track id; an empty queue uses 0 as the anchor, the same value
     * moveItem uses when there is no preceding item.
     */
    @Override
    public Future<?> addItems(List<DIDLItem> items, final PlaylistEditor.ItemTask callback) {
        long trackId = playlist.isEmpty() ? 0 : playlist.getItemAt(playlist.count() - 1).getTrackId();
        return insertItems(trackId, items, callback);
    }

    @Override
    public Future<?> addItemsAfter(final List<DIDLItem> items, int position) {
        // A position with no item returns null and submits nothing.
        DIDLItem afterItem = playlist.getItemAt(position);
        return afterItem == null ? null : insertItems(afterItem.getTrackId(), items, null);
    }

    /**
     * Work runs on the executor from getStandbyKey, so batches are serialized and the returned
     * Future completes when the merge is done. Each item is inserted after the id returned for the
     * previous one, so the batch keeps its order on the device. Insertion stops once the queue
     * count reaches getMaxSize(), which comes from the TracksMax event.
     */
    protected Future<?> insertItems(final long trackId, final List<DIDLItem> items, final PlaylistEditor.ItemTask callback) {
        return getStandbyKey().submit(
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The count is taken before any insert and advanced locally, because the
                        // local queue is only updated at the end of the batch.
                        int count = playlist.count();
                        long previousTrackId = trackId;
                        try {
                            playlistLock.lock();
                            boolean first = true;
                            for (DIDLItem item : items) {
                                // Example: max size 1000 and 998 queued items lets two of a
                                // five-item batch through; the rest are silently skipped.
                                if (count >= playlist.getMaxSize()) {
                                    break;
                                }
                                NameValuePair pair = itemResolver.resolve(item);
                                // The resolver supplies the URI as key and the DIDL metadata as
                                // value; the new id is written back into the caller's DIDLItem.
                                previousTrackId = insertItem(previousTrackId, pair.key, pair.value);
                                item.setTrackId(previousTrackId);
                                logger.info(String.format(Locale.ROOT, "inserted item id=%d, url=%s, metadata=%s", previousTrackId, pair.key, pair.value));
                                // Only the first inserted item is handed to the callback, and the
                                // worker waits for the callback to finish on the dispatcher before
                                // inserting more.
                                if (first && callback != null) {
                                    callback.setItem(item);
                                    dispatcher.executeAndWait(callback);
                                }
                                count++;
                                first = false;
                            }
                            final List<DIDLItem> newItems = new ArrayList<DIDLItem>();
                            final List<Integer> positions = new ArrayList<Integer>();
                            try {
                                // Re-reads the full id array from the device instead of trusting
                                // the local inserts, so the queue also picks up changes made
                                // elsewhere.
                                readItems(getSourceList().ids, newItems, positions, null);
                            } catch (org.jupnp.model.action.ActionException ex) {
                                // For a listener reporting isBoulderAmp the read failure ends the
                                // task quietly; otherwise it propagates through the Future. In
                                // both cases the finally block still releases the lock.
                                if (((LinnDS) listener).isBoulderAmp())
                                    return null;
                                throw ex;
                            }
                            // Read on the worker thread before posting, so the dispatcher does not
                            // make a device call.
                            final Long currentTrackId = getCurrentTrackId();
                            dispatcher.executeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    playlist.insertItems(newItems, positions);

                                    if (currentTrackId != null && playlist.getSelectedItem().getTrackId() != currentTrackId) {
                                        playlist.selectByTrackId(currentTrackId);
                                    }
                                }
                            });
                        } finally {
                            playlistLock.unlock();
                        }
                        return null;
                    }
                });
    }

    public abstract void deleteItem(long id) throws org.jupnp.model.action.ActionException;

    /**
     * The local queue is emptied on the dispatcher first, then fetchSourceList is called; if the
     * wait is interrupted, the method returns without making that call.
     */
    @Override
    public void clear() throws org.jupnp.model.action.ActionException {
        try {
            dispatcher.executeAndWait(new Runnable() {
                public void run() {
                    playlist.clear();
                }
            });
        } catch (InterruptedException ex) {
            return;
        }
        fetchSourceList();
    }

    /**
     * Deletes one by one on the device and leaves the local queue to be updated by later IdArray
     * events; a failure stops the loop and leaves the remaining items in place.
     */
    @Override
    public void removeItems(List<DIDLItem> items) throws org.jupnp.model.action.ActionException {
        for (DIDLItem item : items) {
            deleteItem(item.getTrackId());
        }
    }

    @Override
    public void setNextPlayItem(DIDLItem item, String metadata) {

    }

    public abstract List<DIDLItem> fetchItems(List<Long> ids) throws org.jupnp.model.action.ActionException;

    /**
     * Sends the DeleteAll action and waits for the reply; nothing is read back.
     */
    public void fetchSourceList() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "DeleteAll");
        action.awaitResult();
    }

    /**
     * Reads the IdArray action's outputs reflectively into IdArray.Internal and wraps them.
     */
    public IdArray getSourceList() throws org.jupnp.model.action.ActionException {
        ReflectiveOutputAction<IdArray.Internal> action = new ReflectiveOutputAction<IdArray.Internal>(
                controlPoint, service, "IdArray", IdArray.Internal.class);
        return new IdArray(action.getReturnValue());
    }

    public String getProtocolInfo() throws org.jupnp.model.action.ActionException {
        SingleOutputAction<String> action = new SingleOutputAction<String>(
                controlPoint, service, "ProtocolInfo");
        // Uses the short timeout.
        action.setTimeoutMs(UpnpAction.defaultShortTimeoutMs);
        return action.getReturnValue();
    }

    public abstract DsService.State getTrackInfo() throws org.jupnp.model.action.ActionException;

    public abstract Long getCurrentTrackId();

    @Override
    public String getPlayURL() {
        return null;
    }

    @Override
    public void setPlaylist(PlayQueue playlist) {
    }

    @Override
    public PlayQueue getPlaylist() {
        return playlist;
    }

    /**
     * Stop hook for readItems; this implementation never requests a stop.
     */
    private static class StopCheck {
        public boolean isStopRequested() {
            return false;
        }
    }

    /**
     * Moves by deleting the item on the device and inserting it again after the item at newPos,
     * then moves it in the local queue under the new track id. Returns false when from equals to
     * or either position holds no item; in the second case the delete may already have been sent.
     */
    @Override
    public boolean moveItem(int from, int to) throws org.jupnp.model.action.ActionException {
        if (from == to) {
            return false;
        }
        DIDLItem fromItem = playlist.getItemAt(from);
        if (fromItem == null) {
            logger.warning("can't find item pos=" + from);
            return false;
        }

        deleteItem(fromItem.getTrackId());

        // Moving up anchors one slot before the target. Example: from 5 to 2 gives newPos 1, so
        // the item goes after the entry at index 1. Moving down anchors at to itself: from 2 to 5
        // gives newPos 5. from 3 to 0 gives newPos -1, which selects anchor id 0.
        int newPos = from > to ? to - 1 : to;

        DIDLItem afterItem = null;
        if (newPos >= 0 && (afterItem =playlist.getItemAt(newPos)) == null) {
            logger.warning("can't find after item pos=" + newPos);
            return false;
        }

        long afterTrackId = afterItem == null ? 0 : afterItem.getTrackId();

        String uri;
        String meta;

        try {
            // Re-inserting needs the first resource's URI and the item's DIDL text; any failure
            // here becomes an ACTION_FAILED ActionException.
            uri = ((Resource) fromItem.getResources().get(0)).getURI();
            meta = fromItem.toDIDL(null);
        } catch (Exception ex) {
            logger.warning("could not generate metadata: " + ex);
            throw new org.jupnp.model.action.ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "could not insert item in playlist");
        }

        long trackId = insertItem(afterTrackId, uri, meta);
        // Local positions are still the pre-move ones here, so from and to are passed unchanged
        // along with the new id.
        playlist.reassignTrackId(from, to, trackId);

        return true;
    }

    ExecutorService executor;

    /**
     * Despite its name, returns the single-thread executor that serializes insertItems. It is
     * created on first use under the object lock and never shut down here.
     */
    synchronized ExecutorService getStandbyKey() {
        if (executor != null) {
            return executor;
        }
        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder builder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
        builder.namingPattern("AbstractPlaylistService-addItemsAfter");
        executor = Executors.newSingleThreadExecutor(builder.build());
        return executor;
    }
}
