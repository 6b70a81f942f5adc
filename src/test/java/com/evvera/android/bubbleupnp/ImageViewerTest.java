/*
 * Registers two 100-byte PNGs under one folder in the test media store, opens the main screen on
 * the local library and taps through the Images folder to the first photo. It then builds the
 * viewer from the intent that tap started, sends it play/pause and previous-track intents, and
 * checks the pager position and the window's keep-screen-on flag. Last, it hands the viewer's
 * result intent back to the main screen and checks which row the list selects.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.row;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.evvera.android.bubbleupnp.mediaserver.TestMediaStore;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * A photo of the local library tapped in the Library tab opens the image viewer on it;
 * the media keys it is sent start and stop the slideshow, which goes on to the next photo, and
 * go back to the previous one.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoOpensTheViewerWhichTheMediaKeysDrive() throws Exception {
        // Installed before the inserts below, which go through the application's content resolver
        // to the external images URI.
        TestMediaStore.install();
        File photos = folder.newFolder("photos");
        for (String name : new String[]{"Photo A", "Photo B"}) {
            File photo = new File(photos, name + ".png");
            Files.write(photo.toPath(), new byte[100]);
            ContentValues values = new ContentValues();
            values.put("_data", photo.getPath());
            values.put("title", name);
            values.put("mime_type", "image/png");
            values.put("_size", 100);
            // Both photos share bucket id 7 and the name "photos", so they land in one folder,
            // which the walk below enters by that name.
            values.put("bucket_id", 7);
            values.put("bucket_display_name", "photos");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            // Waiting for the local server as the current one keeps the Library tab from browsing
            // before the local library is picked.
            waitFor(() -> screen.service.getCurrentMediaServer() != null && screen.service.isLocalMediaServer(screen.service.getCurrentMediaServer()));
            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_LIBRARY);
            MainScreen.idle();
            ListView list = screen.activity.getLibraryFragment().getView().findViewById(R.id.list);
            // the drawer's folders are loaded from the same folders the tab shows: once they are in
            ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
            waitFor(() -> drawer.getExpandableListAdapter().getGroupCount() > 1);
            // Each title is waited for before its tap, since every tap loads the next folder
            // asynchronously; the last tap, on a photo, starts the viewer instead of browsing.
            for (String title : new String[]{screen.activity.getString(R.string.images), "photos", "Photo A"}) {
                waitFor(() -> row(list, title) != null);
                tapRow(list, title);
            }
            // The started intent is used twice: to build the viewer and, at the end, as the
            // request that the result answers.
            Intent viewer = shadowOf(screen.activity).getNextStartedActivity();
            assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());

            // setup() creates, starts and resumes the viewer, which opens at index 0, the tapped
            // Photo A.
            ActivityController<ImagePagerActivity> images = Robolectric.buildActivity(ImagePagerActivity.class, viewer).setup();
            ViewPager pager = images.get().findViewById(R.id.pager);
            assertEquals(0, pager.getCurrentItem());
            // the slideshow starts on the first photo and goes on to the next; the previous one is shown again
            images.newIntent(new Intent("ACTION_PLAY_PAUSE_TRACK"));
            assertTrue(keepsScreenOn(images.get()));
            waitFor(() -> pager.getCurrentItem() == 1);
            // Taken while the pager shows the second photo; the last assertion expects Photo B,
            // not the photo shown after the previous-track key.
            Intent lastViewed = shadowOf(images.get()).getResultIntent();
            images.newIntent(new Intent("ACTION_PLAY_PAUSE_TRACK"));
            // The same action a second time stops the slideshow, which clears the flag.
            assertTrue(!keepsScreenOn(images.get()));
            images.newIntent(new Intent("ACTION_PREV_TRACK"));
            waitFor(() -> pager.getCurrentItem() == 0);
            images.pause().stop().destroy();
            // the list returns to the last image viewed
            shadowOf(screen.activity).receiveResult(viewer, android.app.Activity.RESULT_OK, lastViewed);
            MainScreen.idle();
            assertEquals("Photo B", ((com.evvera.upnp.utils.didl.DIDLObject) list.getSelectedItem()).getTitle());
        }
    }

    /**
     * True only when the FLAG_KEEP_SCREEN_ON bit (0x80) is set in the window's flags, whatever
     * other bits are set.
     */
    private static boolean keepsScreenOn(ImagePagerActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
