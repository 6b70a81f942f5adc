package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.row;
import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.shownPopupList;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapItem;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.gms.ShadowGoogleAuthUtil;
import app.gms.ShadowGooglePlayServicesUtil;

import com.evvera.android.bubbleupnp.mediaserver.TestMediaStore;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import servicestandin.GoogleDriveService;

/**
 * The local library, picked in the drawer, is browsed in the Library tab down to a
 * song, which a tap plays and its menu enqueues and downloads; a search from the search box
 * finds it; an album's track has an item menu; the Playlist tab's "Albums by" and "Tracks by" find the artist's.
 * A cloud folder shown follows its account unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A library on the network that keeps the RequestedCount of each Browse of a folder's children. */
    public static class CountingLibrary extends com.evvera.upnp.mediaserver.MediaServerTest.Library {
        static final List<Long> requested = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public org.jupnp.support.model.BrowseResult browse(String objectID, org.jupnp.support.model.BrowseFlag flag, String filter, long first, long max,
                                                           org.jupnp.support.model.SortCriterion[] order) {
            if (flag == org.jupnp.support.model.BrowseFlag.DIRECT_CHILDREN)
                requested.add(max);
            return super.browse(objectID, flag, filter, first, max, order);
        }
    }

    /**
     * A library's browse method, picked by its label in the library's settings (Devices
     * tab, its menu, Settings): "All at once" has a folder asked for whole (RequestedCount 0).
     */
    @Test
    public void browseMethodAllAtOnceAsksForWholeFolders() throws Exception {
        BasePreferenceActivity.getPrefs().edit().putBoolean("show_devices_tab", true).commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN)); app.upnp.LoopbackUpnp host = new app.upnp.LoopbackUpnp()) {
            org.jupnp.model.meta.LocalService<CountingLibrary> cds = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder().read(CountingLibrary.class);
            cds.setManager(new org.jupnp.model.DefaultServiceManager<>(cds, CountingLibrary.class));
            Device device = host.publish(new org.jupnp.model.meta.LocalDevice(new org.jupnp.model.meta.DeviceIdentity(org.jupnp.model.types.UDN.valueOf("counted-library")),
                    new org.jupnp.model.types.UDADeviceType("MediaServer", 1), new org.jupnp.model.meta.DeviceDetails("Counted library"), cds));
            screen.service.getControlPoint().getRegistry().addDevice((org.jupnp.model.meta.RemoteDevice) device);
            ((com.google.android.material.bottomnavigation.BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_DEVICES);
            MainScreen.idle();
            ListView servers = screen.activity.findViewById(R.id.media_server_list);
            // the device as the registry holds it
            java.util.function.Supplier<Object> shown = () -> screen.service.getMediaServers().keySet().stream()
                    .filter(d -> d.getIdentity().getUdn().equals(device.getIdentity().getUdn())).findFirst().orElse(null);
            waitFor(() -> rowOf(servers, shown.get()) != null);
            tap(rowOf(servers, shown.get()).findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.settings));
            LibraryDevicePrefsActivity settings = Robolectric.buildActivity(LibraryDevicePrefsActivity.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
            MainScreen.idle();
            // its Browse method entry, tapped: the methods by their labels
            ListView prefs = settings.getListView();
            for (int i = 0; i < prefs.getAdapter().getCount(); i++)
                if (String.valueOf(((Preference) prefs.getAdapter().getItem(i)).getKey()).startsWith("browse_method"))
                    prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
            MainScreen.idle();
            tapRow(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "All at once");
            com.evvera.upnp.mediaserver.MediaServer server = screen.service.getMediaServerById(device.getIdentity().getUdn().getIdentifierString());
            CountingLibrary.requested.clear();
            // as the Library tab browses a folder
            server.browseContainer(new DIDLContainer("0"), true, null, LibraryDevicePrefsActivity.getBrowseMethod(server));
            assertFalse(CountingLibrary.requested.isEmpty());
            assertTrue(CountingLibrary.requested.toString(), CountingLibrary.requested.stream().allMatch(count -> count == 0));
        }
    }

    /** The local library, picked in the drawer: its list, at its top. */
    static ListView openLocalLibrary(MainScreen screen) {
        waitFor(() -> screen.service.getLocalServer() != null);
        Device library = screen.service.getLocalServer().getDevice();
        ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
        // the libraries' group, opened
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, drawer.getItemIdAtPosition(0));
        waitFor(() -> rowOf(drawer, library) != null);
        tapItem(drawer, library);
        assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());
        return screen.activity.getLibraryFragment().getView().findViewById(R.id.list);
    }

    /**
     * The library settings as a user changes them: a tap enqueues the tapped track
     * without its duplicate, the random tracks at the library's top hold the library's songs, a
     * tap that plays asks before it replaces the playlist and shows Now Playing; a library whose
     * UPnP search is off is not searched.
     */
    @Test
    public void trackTapFollowsTheLibraryAndPlaylistSettings() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addSong(folder.newFile("song.mp3"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("track_tap_action", "enqueue_tapped_track").putBoolean("remove_duplicate_items", true)
                .putBoolean("play_displays_now_playing", true).commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ListView list = openLocalLibrary(screen);
            waitFor(() -> row(list, screen.activity.getString(R.string.music)) != null);
            tapRow(list, screen.activity.getString(R.string.random_tracks));
            waitFor(() -> row(list, "Song A") != null);
            tapRow(list, "Song A");
            tapRow(list, "Song A");
            waitFor(() -> screen.service.getPlaylist().count() == 1);
            MainScreen.idle();
            assertEquals(1, screen.service.getPlaylist().count());
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());

            prefs.edit().putString("track_tap_action", "play_tapped_track").commit();
            tapRow(list, "Song A");
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(MainScreen.find(confirm.getWindow().getDecorView(), screen.activity.getString(R.string.confirm_replace_playlist)));
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());
            tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(MainTabActivity.TAB_NOW_PLAYING, screen.activity.getCurrentTab());

            // the library's UPnP search turned off in its own settings
            prefs.edit().putBoolean("enable_upnp_search_" + screen.service.getLocalServer().getDevice().getIdentity().getUdn().getIdentifierString(), false).commit();
            screen.deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Song"));
            assertEquals(screen.activity.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Whether the list holds a row (shown or scrolled to) titled title. */
    static boolean lists(ListView list, String title) {
        return java.util.stream.IntStream.range(0, list.getCount()).anyMatch(i -> list.getItemAtPosition(i) instanceof DIDLObject && title.equals(((DIDLObject) list.getItemAtPosition(i)).getTitle()));
    }

    /** A track played from the library is under Recent at the library's top, which the library settings hide. */
    @Test
    public void aTrackPlayedIsUnderRecentUnlessTheSettingsHideIt() throws Exception {
        TestMediaStore.install();
        TestMediaStore.addSong(folder.newFile("song.mp3"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ListView list = openLocalLibrary(screen);
            for (String title : new String[]{screen.activity.getString(R.string.music), screen.activity.getString(R.string.all_tracks), "Song A"}) {
                waitFor(() -> row(list, title) != null);
                tapRow(list, title);
            }
            waitFor(() -> screen.service.getPlaylist().getState() == Player.TransportState2.Playing);
            while (screen.activity.getLibraryFragment().navigateUp())
                MainScreen.idle();
            tapRow(list, screen.activity.getString(R.string.recent));
            waitFor(() -> row(list, "Song A") != null);

            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_recently_played", false).commit();
            screen.activity.getLibraryFragment().navigateUp();
            screen.activity.getLibraryFragment().onOptionsItemSelected(new RoboMenuItem(LibraryFragment.MENU_REFRESH));
            waitFor(() -> lists(list, screen.activity.getString(R.string.music)));
            assertFalse(lists(list, screen.activity.getString(R.string.recent)));
        }
    }

    /** A top folder titled Bookmarks is left out of the library while the library settings hide it. */
    @Test
    public void aBookmarksTopFolderIsHiddenBySettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String bookmarks = RuntimeEnvironment.getApplication().getString(R.string.bookmarks);
        // a folder of this device's, shared under that title
        prefs.edit().putString("custom_mount_point1", folder.newFolder("marks").getPath()).putString("custom_mount_point1_display_title", bookmarks).commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ListView list = openLocalLibrary(screen);
            waitFor(() -> lists(list, bookmarks));

            prefs.edit().putBoolean("show_bookmarks_folders", false).commit();
            screen.activity.getLibraryFragment().onOptionsItemSelected(new RoboMenuItem(LibraryFragment.MENU_REFRESH));
            waitFor(() -> lists(list, screen.activity.getString(R.string.saved_playlists)));
            assertFalse(lists(list, bookmarks));
        }
    }

    @Test
    public void localLibraryIsBrowsedPlayedEnqueuedSearchedAndDownloaded() throws Exception {
        TestMediaStore.install();
        byte[] bytes = new byte[5000];
        File song = folder.newFile("song.mp3");
        Files.write(song.toPath(), bytes);
        TestMediaStore.addSong(song);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        assertTrue(PlaylistUtils.savePlaylist("Mix", List.of(AndroidUpnpServiceTest.item("Saved song", "http://127.0.0.1:9/saved.mp3"))));

        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            AndroidUpnpService service = screen.service;
            ListView list = openLocalLibrary(screen);
            // the library's row in the drawer has the library's menu
            ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
            tap(rowOf(drawer, service.getLocalServer().getDevice()).findViewById(R.id.button_overflow));
            assertTrue(row(shownPopupList(), screen.activity.getString(R.string.info)) != null);
            for (String title : new String[]{screen.activity.getString(R.string.music), screen.activity.getString(R.string.all_tracks)}) {
                waitFor(() -> row(list, title) != null);
                if (title.equals(screen.activity.getString(R.string.all_tracks)))
                    loadTwiceAtOnce(screen.activity.getLibraryFragment(), title);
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
            // the libraries' group, opened before the drawer was refreshed with the library's folders, is titled open until closed
            String libraries = screen.activity.getString(R.string.libraries);
            MainScreen.idle();
            assertNotNull(row(drawer, libraries.toUpperCase(java.util.Locale.US)));
            drawer.performItemClick(null, 0, drawer.getItemIdAtPosition(0));
            MainScreen.idle();
            assertNotNull(row(drawer, libraries));
            int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
            drawer.performItemClick(null, flat, drawer.getItemIdAtPosition(flat));
            assertEquals(((DrawerListAdapter.ContainerGroup) drawer.getExpandableListAdapter().getGroup(group)).getContainer(), screen.activity.getLibraryFragment().currentContainer);
            // and marks its group
            android.util.TypedValue selector = new android.util.TypedValue();
            screen.activity.getTheme().resolveAttribute(R.attr.colorListSelector, selector, true);
            assertEquals(selector.data, ((android.graphics.drawable.ColorDrawable) drawer.getExpandableListAdapter().getGroupView(group, false, null, drawer).getBackground()).getColor());

            // an album's track: its item menu, from a long press
            while (screen.activity.getLibraryFragment().navigateUp())
                MainScreen.idle();
            for (String title : new String[]{screen.activity.getString(R.string.music), screen.activity.getString(R.string.albums), "Album A"}) {
                waitFor(() -> row(list, title) != null);
                tapRow(list, title);
            }
            waitFor(() -> list.getChildCount() > 0 && list.getItemAtPosition(list.getFirstVisiblePosition()) instanceof com.evvera.upnp.utils.didl.DIDLItem);
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), list.getFirstVisiblePosition(), list.getItemIdAtPosition(list.getFirstVisiblePosition())));
            MainScreen.idle();
            tapRow(shownPopupList(), screen.activity.getString(R.string.enqueue));
            waitFor(() -> service.getPlaylist().count() == 3);

            // the Playlist tab's item menu: the albums, then the tracks, by the song's artist
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            ListView playlist = screen.activity.findViewById(R.id.playlist);
            waitFor(() -> row(playlist, "Song A") != null);
            tap(row(playlist, "Song A").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.albums_by, "Artist A"));
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());
            waitFor(() -> row(list, "Album A") != null);
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            tap(row(playlist, "Song A").findViewById(R.id.button_overflow));
            tapRow(shownPopupList(), screen.activity.getString(R.string.tracks_by, "Artist A"));
            // the playlist holds the songs enqueued above: its replacement is confirmed first
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && MainScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.activity.getString(R.string.confirm_replace_playlist)) != null);
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            waitFor(() -> service.getPlaylist().count() == 1);
            // and plays the artist's tracks
            waitFor(() -> "Song A".equals(service.getPlaylist().getSelectedItem().getTitle()) && service.getPlaylist().getState() == Player.TransportState2.Playing);
        }
    }

    /** The drawer's group loader and a browse load one folder at once: its children come once. */
    private static void loadTwiceAtOnce(LibraryFragment library, String title) {
        DIDLContainer folder = library.currentContainer.getChildren().getContainers().stream().filter(c -> title.equals(c.getTitle())).findFirst().get();
        List<Thread> loaders = List.of(new Thread(() -> load(library, folder)), new Thread(() -> load(library, folder)));
        loaders.forEach(Thread::start);
        waitFor(() -> loaders.stream().noneMatch(Thread::isAlive));
        assertEquals(1, folder.getChildren().getCount());
    }

    private static void load(LibraryFragment library, DIDLContainer folder) {
        try {
            library.loadContainer(folder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An account unlinked in the settings shows at once in its library folder, without a refresh. */
    @Test
    @Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
    public void aCloudFolderShownFollowsItsAccountUnlinked() throws Exception {
        File root = folder.newFolder("drive");
        Files.write(new File(root, "Song.mp3").toPath(), new byte[5000]);
        // (an account of its own: the settings keep a client per account, which other tests' services answered)
        GoogleDriveService drive = new GoogleDriveService(root, "bob@example.com");
        drive.start();
        drive.install();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            GoogleDrivePrefsActivity settings = Robolectric.buildActivity(GoogleDrivePrefsActivity.class).setup().get();
            Preference select = settings.findPreference("google_drive_select_account");
            select.getOnPreferenceClickListener().onPreferenceClick(select);
            shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "bob@example.com"));
            waitFor(() -> "bob@example.com".equals(GoogleDrivePrefsActivity.getAccountName(settings)));

            waitFor(() -> screen.service.getLocalServer() != null);
            screen.activity.showTab(MainTabActivity.TAB_LIBRARY);
            ListView list = screen.activity.getLibraryFragment().getView().findViewById(R.id.list);
            // its folder, at the library's top (scrolled to)
            waitFor(() -> {
                for (int i = 0; i < list.getCount(); i++)
                    if (list.getItemAtPosition(i) instanceof DIDLObject && settings.getString(R.string.google_drive).equals(((DIDLObject) list.getItemAtPosition(i)).getTitle()))
                        list.setSelection(i);
                return row(list, settings.getString(R.string.google_drive)) != null;
            });
            tapRow(list, settings.getString(R.string.google_drive));
            waitFor(() -> row(list, "Song") != null);

            Preference revoke = settings.findPreference("google_drive_revoke_access");
            revoke.getOnPreferenceClickListener().onPreferenceClick(revoke);
            waitFor(() -> row(list, settings.getString(R.string.no_account_configured)) != null);
        } finally {
            drive.stop();
        }
    }
}
