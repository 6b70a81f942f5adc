/*
 * Drives the main screen on Robolectric with MainScreen's helpers (waitFor, tap, tapRow, row) and
 * checks the engine's play queue behind it. One test follows an enqueued stream from the Playlist
 * tab's menu into the library's saved playlists, then saves it, renames it and clears the queue.
 * One taps a queue row and checks that the renderer switches tracks. One checks that the licence
 * button disappears once the billing flag is set, and one picks an .srt through an item's menu.
 * Each MainScreen is opened in try-with-resources so it closes even when an assertion fails.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.row;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A stream sent to the screen to be enqueued opens the Playlist tab with it; the
 * tab's menu opens the library's saved playlists, saves the queue as a new saved playlist, which
 * the library shows at once and renames, then clears the queue once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Holds the picked .srt of the subtitle test and is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void enqueuedStreamIsSavedAsAPlaylistAndTheQueueCleared() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the saved playlists' folder
        // ACTION_SEND of a text/plain URL with enqueue_mode 1 should add one item to the queue and
        // open the Playlist tab.
        Intent enqueue = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:1/radio.mp3").putExtra("song", "Radio").putExtra("enqueue_mode", 1);
        try (MainScreen screen = new MainScreen(enqueue)) {
            AndroidUpnpService service = screen.service;
            // Enqueuing happens asynchronously, so the count is polled rather than read at once.
            waitFor(() -> service.getPlaylist().count() == 1);
            assertEquals(MainTabActivity.TAB_PLAYLIST, screen.activity.getCurrentTab());

            // Load saved playlist: the library's saved playlists, none yet
            shadowOf(screen.activity).clickMenuItem(103);
            // Runs the main-thread work the menu click posted, so that the tab switch has happened
            // before the assertion.
            MainScreen.idle();
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());
            LibraryFragment library = screen.activity.getLibraryFragment();
            // The saved-playlists container must be open and loaded before the test returns to the
            // queue; otherwise the later check that the library shows the new playlist at once
            // would race this load.
            waitFor(() -> library.isPlaylistsContainerOpen() && library.currentContainer.isLoaded());
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);

            // This menu item opens a list dialog of save targets. Its row text must match the
            // new_playlist string plus "..." exactly for tapRow to find it.
            shadowOf(screen.activity).clickMenuItem(104);
            MainScreen.idle();
            tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), screen.activity.getString(R.string.new_playlist) + "...");
            AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) name.findViewById(R.id.name)).setText("Mix");
            tap(name.getButton(DialogInterface.BUTTON_POSITIVE));
            // The name is stored as soon as the positive button is tapped; nothing is polled here.
            assertTrue(PlaylistUtils.getDefaultPlaylistNames().contains("Mix"));

            // the library's saved playlists show it at once, and rename it from its item menu
            screen.activity.showTab(MainTabActivity.TAB_LIBRARY);
            ListView saved = library.getView().findViewById(R.id.list);
            // The library's list refreshes asynchronously, so the test waits for the row before
            // tapping its overflow button.
            waitFor(() -> row(saved, "Mix") != null);
            // The overflow button opens a popup list, where the rename row brings up a name
            // dialog.
            tap(row(saved, "Mix").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.rename));
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.name)).setText("Road");
            tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> row(saved, "Road") != null);
            // The stored names now include the new name.
            assertTrue(PlaylistUtils.getDefaultPlaylistNames().contains("Road"));

            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            // This menu item asks for confirmation first; only the positive button of the
            // confirmation dialog empties the queue.
            shadowOf(screen.activity).clickMenuItem(98);
            MainScreen.idle();
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> service.getPlaylist().count() == 0);
        }
    }

    /** A tapped row of the queue plays, and becomes the queue's selection (Now Playing, Next follow it). */
    @Test
    public void aTappedQueueRowPlaysAndBecomesTheSelection() throws Exception {
        // Set before MainScreen is built so that the engine starts with this preference already
        // off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            for (String name : new String[]{"Anvil March", "Rust Waltz"}) {
                // Registers a 600000 ms duration so that the shadow player can prepare and play
                // each URL.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/" + name.charAt(0) + ".mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
                service.playIntent(null, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("http://127.0.0.1:9/" + name.charAt(0) + ".mp3"))
                        .setType("audio/mpeg").putExtra("song", name).putExtra("enqueue_mode", 1));
            }
            // Starts the queue's first item playing, so the later tap must switch tracks.
            service.playFromPlaylist(service.getActiveRenderer().getPlaylistPlaybackControls(), service.getPlaylist().getItemAt(0), true, false);
            waitFor(() -> service.getPlaylist().getState() == Player.TransportState2.Playing);
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            ListView list = screen.activity.findViewById(R.id.playlist);
            // Rows are filled in asynchronously once the tab is shown.
            waitFor(() -> row(list, "Rust Waltz") != null);
            tapRow(list, "Rust Waltz");
            // Both conditions must hold at once: the renderer's current URI ends in /R.mp3 and it
            // is playing, so the check can't pass on the earlier track.
            waitFor(() -> AndroidUpnpServiceTest.trackUri((app.upnp.avrenderer.UPnPAVRenderer) service.getActiveRenderer()).endsWith("/R.mp3")
                    && service.getPlaylist().getState() == Player.TransportState2.Playing);
            // The queue's selection follows the tapped row.
            assertEquals("Rust Waltz", service.getPlaylist().getSelectedItem().getTitle());
        }
    }

    /** The empty tab's licence button opens the purchase screen; back from it with the unlocker bought, the button is gone. */
    @Test
    public void licenceButtonGoesOnceTheUnlockerIsBought() {
        // The finally block resets the paid flag even if an assertion fails, so later tests in the
        // same JVM see the app as unpaid.
        try (MainScreen screen = new MainScreen(new Intent())) {
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            MainScreen.idle();
            android.view.View button = screen.activity.findViewById(R.id.buy_license);
            // With nothing bought, the empty Playlist tab shows the button.
            assertEquals(android.view.View.VISIBLE, button.getVisibility());
            tap(button);
            // Tapping starts BuyUnlockerActivity for a result, found by comparing component class
            // names.
            assertEquals(BuyUnlockerActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
            com.evvera.android.bubbleupnp.billing.BillingService.setPaidForTest(true);
            // Visibility is re-evaluated on resume, so the button goes only after the screen comes
            // back to the foreground.
            screen.resume();
            assertEquals(android.view.View.GONE, button.getVisibility());
        } finally {
            com.evvera.android.bubbleupnp.billing.BillingService.setPaidForTest(false);
        }
    }

    /** A video's item menu on the Playlist tab: its picked .srt (result 500) becomes the item's subtitle. */
    @Test
    public void srtPickedFromTheItemMenuBecomesTheItemsSubtitle() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the download folder, where the .srt is copied
        try (MainScreen screen = new MainScreen(new Intent())) {
            screen.service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/movie.mp4"), "video/mp4")
                    .putExtra("song", "Movie").putExtra("enqueue_mode", 1));
            // The test keeps this item; the subtitle is later set on this same object, which the
            // polls read.
            DIDLItem item = screen.service.getPlaylist().getItems().get(0);
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            ListView list = screen.activity.findViewById(R.id.playlist);
            waitFor(() -> row(list, "Movie") != null);

            // The item's overflow popup offers choosing a subtitle file.
            tap(row(list, "Movie").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.choose_srt_subtitle_file));
            ShadowActivity.IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
            // The picker is a system GET_CONTENT request, which the test answers itself below.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            File srt = folder.newFile("picked.srt");
            Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nPicked\n");
            // No subtitle before the pick, so the later non-null URI comes from it.
            assertNull(item.getSubtitleURI());
            // Returns RESULT_OK with the file's URI, as a picker would.
            shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
            // The copy and the URI update happen asynchronously, so they are polled.
            waitFor(() -> item.getSubtitleURI() != null);
            // the copy in the download folder, named after the title, as the media server serves it to the renderer
            assertTrue(OpenSubtitlesTest.read(item.getSubtitleURI()).contains("Picked"));
            // The copy is named after the item's title "Movie" rather than after the picked file.
            assertTrue(new File(BubbleUpnpApp.getDownloadFolder(), "Movie.srt").isFile());
        }
    }
}
