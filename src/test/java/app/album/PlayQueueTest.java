/*
 * Tests how PlayQueue moves its cursor. items(n) builds numbered DIDL items, and each test appends
 * them to a fresh queue. It then steps nextItem in list order and in shuffle order, checking where
 * each sequence ends and how repeat, removing an item already played and keeping only some track
 * ids change what comes next.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The queue's order rules: shuffle, repeat and removal of the item playing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayQueueTest {

    /**
     * Track ids run one above the list index, so items(3) gives ids 1, 2 and 3 at indexes 0, 1 and
     * 2; the second test keeps items by these ids.
     */
    static List<DIDLItem> items(int n) {
        List<DIDLItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            DIDLItem item = DIDLItem.createEmptyItem();
            item.setTitle("track " + i);
            item.setTrackId(i + 1);
            items.add(item);
        }
        return items;
    }

    @Test
    public void shuffleVisitsEveryOtherItemOnceThenEndsUnlessRepeat() {
        PlayQueue queue = new PlayQueue();
        List<DIDLItem> items = items(5);
        queue.appendItems(items);
        // Appending to an empty queue selects the first item, so the shuffle below starts with
        // item 0 already played.
        assertSame(items.get(0), queue.getSelectedItem());
        queue.setShuffle(true);

        // A set ignores order, so this checks only which items the four steps reach, not their
        // random sequence.
        Set<DIDLItem> seen = new HashSet<>();
        for (int i = 0; i < 4; i++)
            seen.add(queue.nextItem());
        // With 5 items and item 0 selected, the four steps must reach indexes 1 to 4 once each; a
        // fifth step finds nothing left and returns null while repeat is off.
        assertEquals(new HashSet<>(items.subList(1, 5)), seen);
        assertNull(queue.nextItem());

        queue.setRepeat(true);
        // Once repeat is on, the finished shuffle starts another round instead of returning null;
        // that round is random, so only membership is checked.
        assertEquals(true, items.contains(queue.nextItem()));
    }

    @Test
    public void orderModeRepeatWrapsAndShuffleRemovalKeepsTheRestOfTheOrder() {
        PlayQueue queue = new PlayQueue();
        List<DIDLItem> items = items(5);
        queue.appendItems(items);
        // Selecting the last of five items leaves nothing after it in list order, so without
        // repeat the next step is null.
        queue.setSelectedItem(items.get(4));
        assertNull(queue.nextItem());
        queue.setRepeat(true);
        assertSame(items.get(0), queue.nextItem());

        queue.setRepeat(false);
        queue.setShuffle(true);
        // A copy of the shuffle order, taken before any step, so the expected entries can still be
        // looked up after the queue removes one of them.
        List<DIDLItem> order = new ArrayList<>(queue.shuffleOrder);
        queue.nextItem();
        queue.nextItem();
        // The asserts below require that removing order[0], which lies behind the cursor, keeps
        // the rest of the order: the steps still give order[2], then order[3], then null.
        queue.removeItems(Arrays.asList(order.get(0)));
        assertSame(order.get(2), queue.nextItem());
        assertSame(order.get(3), queue.nextItem());
        assertNull(queue.nextItem());
        // dropping a track behind the cursor by track id moves the cursor back with it
        queue.retainTrackIds(new ArrayList<>(Arrays.asList(items.get(4).getTrackId(), order.get(2).getTrackId(), order.get(3).getTrackId())));
        assertNull(queue.nextItem());
    }
}
