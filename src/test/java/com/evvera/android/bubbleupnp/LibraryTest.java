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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ExpandableListView;
import android.widget.ListView;

import app.gms.ShadowGoogleAuthUtil;
import app.gms.ShadowGooglePlayServicesUtil;

import com.evvera.android.bubbleupnp.mediaserver.CloudSourcesTest;
import com.evvera.android.bubbleupnp.mediaserver.TestMediaStore;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import servicestandin.GoogleDriveService;

/**
 * Jobs 16 to 18: the local library, picked in the drawer, is browsed in the Library tab down to a
 * song, which a tap plays and its menu enqueues and downloads; a search from the search box
 * finds it. A cloud folder shown follows its account unlinked.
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
            tapRow(list, "Mix");
            waitFor(() -> row(list, "Saved song") != null);

            // the search box's query, as the system hands it to the screen
            screen.deliver(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Song"));
            waitFor(() -> row(list, "Song A") != null && screen.activity.getLibraryFragment().currentContainer.getTitle().equals("Song"));
        }
    }

    /** Job 36: an account unlinked in the settings shows at once in its library folder, without a refresh. */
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
        Object keptPrefs = CloudSourcesTest.cachedPrefs().get(null);
        CloudSourcesTest.cachedPrefs().set(null, null);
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
            CloudSourcesTest.cachedPrefs().set(null, keptPrefs);
            drive.stop();
        }
    }
}
