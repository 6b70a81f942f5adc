package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.row;
import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapItem;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.evvera.android.bubbleupnp.mediaserver.TestMediaStore;
import com.real1.bebin2tv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Jobs 16 to 18: the local library, picked in the drawer, is browsed in the Library tab down to a
 * song, which a tap plays and its menu enqueues and downloads; a search from the search box
 * finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void localLibraryIsBrowsedPlayedEnqueuedSearchedAndDownloaded() throws Exception {
        TestMediaStore.install();
        byte[] bytes = new byte[5000];
        File song = folder.newFile("song.mp3");
        Files.write(song.toPath(), bytes);
        TestMediaStore.addSong(song);
        assertTrue(PlaylistUtils.savePlaylist("Mix", List.of(AndroidUpnpServiceTest.item("Saved song", "http://127.0.0.1:9/saved.mp3"))));

        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            AndroidUpnpService service = screen.service;
            waitFor(() -> service.getLocalServer() != null);
            Device library = service.getLocalServer().getDevice();
            ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
            // the libraries' group, opened
            drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, drawer.getItemIdAtPosition(0));
            waitFor(() -> rowOf(drawer, library) != null);
            // its row has the library's menu
            tap(rowOf(drawer, library).findViewById(R.id.button_overflow));
            assertTrue(row(shownPopupList(), screen.activity.getString(R.string.info)) != null);
            tapItem(drawer, library);
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());

            ListView list = screen.activity.getLibraryFragment().getView().findViewById(R.id.list);
            for (String title : new String[]{screen.activity.getString(R.string.music), screen.activity.getString(R.string.all_tracks)}) {
                waitFor(() -> row(list, title) != null);
                tapRow(list, title);
            }
            waitFor(() -> row(list, "Song A") != null);
            tapRow(list, "Song A");
            waitFor(() -> service.getPlaylist().count() == 1 && "Song A".equals(service.getPlaylist().getSelectedItem().getTitle()));

            tap(row(list, "Song A").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.enqueue));
            waitFor(() -> service.getPlaylist().count() == 2);

            tap(row(list, "Song A").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.download));
            File downloaded = new File(BubbleUpnpApp.getDownloadFolder(), "Song A.mp3");
            waitFor(() -> downloaded.length() == bytes.length);
            // a saved playlist, in the saved playlists' folder at the library's top, opened
            while (screen.activity.getLibraryFragment().navigateUp())
                MainScreen.idle();
            tapRow(list, screen.activity.getString(R.string.saved_playlists));
            waitFor(() -> row(list, "Mix") != null);
            // a folder's menu shows its metadata, titled with its name
            tap(row(list, "Mix").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.show_metadata));
            assertEquals("Mix", String.valueOf(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText()));
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
            tapRow(list, "Mix");
            waitFor(() -> row(list, "Saved song") != null);

            // the search box's query, as the system hands it to the screen
            screen.deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Song"));
            waitFor(() -> row(list, "Song A") != null && screen.activity.getLibraryFragment().currentContainer.getTitle().equals("Song"));

            // the finished downloads' notice opens the main screen (an immutable intent, as Android 12 and later require)
            android.app.NotificationManager notices = (android.app.NotificationManager) screen.activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            waitFor(() -> {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the notice comes a second after
                return org.robolectric.Shadows.shadowOf(notices).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.get(android.app.Notification.EXTRA_TITLE)).startsWith(screen.activity.getString(R.string.downloads_complete))
                    && org.robolectric.Shadows.shadowOf(n.contentIntent).isImmutable()
                    && MainTabActivity.class.getName().equals(org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()));
            });

            // a top folder without subfolders is a drawer group of its own: picking it browses it
            java.util.function.IntPredicate alone = g -> drawer.getExpandableListAdapter().getGroup(g) instanceof DrawerListAdapter.ContainerGroup;
            waitFor(() -> java.util.stream.IntStream.range(0, drawer.getExpandableListAdapter().getGroupCount()).anyMatch(alone));
            int group = java.util.stream.IntStream.range(0, drawer.getExpandableListAdapter().getGroupCount()).filter(alone).findFirst().getAsInt();
            int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
            drawer.performItemClick(null, flat, drawer.getItemIdAtPosition(flat));
            assertEquals(((DrawerListAdapter.ContainerGroup) drawer.getExpandableListAdapter().getGroup(group)).getContainer(), screen.activity.getLibraryFragment().currentContainer);
        }
    }
}
