/*
 * Opens the main screen through the MainScreen helper, bound to a live engine service, and feeds
 * it the results other screens would return. Robolectric records each intent the screen starts,
 * and the test answers it with receiveResult. It then idles the main looper before checking what
 * the screen shows or what the service holds. One test instead captures the intent the screen
 * starts to restart itself, and opens a new screen with it. Licensing and storage access are set
 * up before the screen is built.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.row;
import static com.evvera.android.bubbleupnp.MainScreen.rowOf;
import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapItem;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.evvera.android.bubbleupnp.mediaserver.DropboxFolderContainer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.DropboxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.gms.ShadowGoogleApiAvailability;

/** The results that come back to the main screen and its tabs (sign-ins, purchase, picked files), and its restart after a theme change. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenResultsTest {

    @Test
    public void restartAfterAThemeChangeKeepsTheTabShown() {
        // The startup tab is set to Now Playing, so a Library tab seen after the restart can only
        // come from the restart intent, not from the startup setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("startup_page_index", String.valueOf(MainTabActivity.TAB_NOW_PLAYING)).commit();
        Intent restart;
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_LIBRARY);
            // Drains the intents started while coming up and switching tabs; each call pops one,
            // so the next one read after the restart is the restart's own intent.
            while (shadowOf(screen.activity).getNextStartedActivity() != null) {
                // what the screen started before
            }
            screen.activity.restartActivity();
            restart = shadowOf(screen.activity).getNextStartedActivity();
        }
        try (MainScreen screen = new MainScreen(restart)) {
            assertEquals(MainTabActivity.TAB_LIBRARY, screen.activity.getCurrentTab());
        }
    }

    /** TIDAL's sign-in page refused (a redirect with no code): the library started it, and says it failed. */
    @Test
    public void tidalSignInResultReachesTheLibrary() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            TidalPrefsActivity.startOAuth2Login(screen.activity, "from_library");
            Intent login = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
            // Answered with RESULT_OK but with an error in the redirect's query, so an OK result
            // code alone must not count as a signed-in account.
            shadowOf(screen.activity).receiveResult(login, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("bubbleupnp://tidal?error=access_denied&state=from_library")));
            // The failure toast comes later, so each poll also moves the main looper's clock on by
            // 100 ms to run delayed posts before reading the latest toast.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return screen.activity.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast());
            });
            assertEquals(View.GONE, screen.activity.findViewById(R.id.progress).getVisibility());
        }
    }

    @Test
    public void purchaseFromTheEmptyPlaylistGreetsTheBuyer() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.activity.showPlaylistFragment(false);
            tap(screen.activity.findViewById(R.id.buy_license));
            Intent buy = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
            assertEquals(BuyUnlockerActivity.class.getName(), buy.getComponent().getClassName());
            // Answered with RESULT_OK and a purchased flag set to true; the idle that follows lets
            // the dialog built from that result show.
            shadowOf(screen.activity).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("purchased", true));
            MainScreen.idle();
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // Formatted with an empty second argument and compared by prefix, so text the dialog
            // adds after the greeting does not break the check.
            String greeting = screen.activity.getString(R.string.license_purchase_greetings, screen.activity.getString(R.string.app_name), "");
            assertTrue(String.valueOf(message.getText()), message.getText().toString().startsWith(greeting));
        }
    }

    /** An unlinked cloud folder of the library opens its settings to link the account; once linked, the folder is shown. */
    @Test
    public void linkedCloudAccountOpensItsFolder() {
        // Both are set before the screen is built, so the local library browsed below sees
        // readable, mounted storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ListView list = openLocalLibrary(screen);
            tapRow(list, screen.activity.getString(R.string.dropbox));

            Intent link = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
            assertEquals(DropboxPrefsActivity.class.getName(), link.getComponent().getClassName());
            // The request intent itself is echoed back as the result data; the check is that the
            // library then shows the Dropbox root container.
            shadowOf(screen.activity).receiveResult(link, Activity.RESULT_OK, link);
            MainScreen.idle();
            assertTrue(DropboxFolderContainer.isDropboxRoot(screen.activity.getLibraryFragment().currentContainer));
        }
    }

    /** Files picked in the playlist's file picker (menu 113) are enqueued; the app is licensed (the picker needs it on scoped storage). */
    @Test
    public void filesPickedForThePlaylistAreEnqueued() {
        // The paid flag is a static switch; the finally below resets it so other tests in the same
        // JVM run unlicensed.
        BillingService.setPaidForTest(true);
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.activity.showPlaylistFragment(false);
            shadowOf(screen.activity).clickMenuItem(113);
            MainScreen.idle();
            Intent picker = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            Intent picked = new Intent();
            // Two URIs in one ClipData stand for a multiple selection; the playlist count of two
            // awaited below confirms both were taken.
            picked.setClipData(ClipData.newRawUri("", Uri.parse("file:///music/a.mp3")));
            picked.getClipData().addItem(new ClipData.Item(Uri.parse("file:///music/b.mp3")));
            shadowOf(screen.activity).receiveResult(picker, Activity.RESULT_OK, picked);
            // The result makes the screen start a further intent, which is handed back to the
            // running screen as its new intent before the playlist is polled for both files.
            screen.deliver(shadowOf(screen.activity).getNextStartedActivity());
            waitFor(() -> screen.service.getPlaylist().count() == 2);
        } finally {
            BillingService.setPaidForTest(false);
        }
    }

    /** A cancelled Google Photos sign-in, started from the library's folder, is over: the folder starts it again. */
    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void cancelledGooglePhotosSignInCanBeStartedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            ListView list = openLocalLibrary(screen);
            tapRow(list, screen.activity.getString(R.string.google_photos));
            Intent signIn = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
            // Cancelled with no data; tapping the same row again must start a new sign-in, so the
            // cancelled attempt cannot be left pending.
            shadowOf(screen.activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
            tapRow(list, screen.activity.getString(R.string.google_photos));
            assertTrue(shadowOf(screen.activity).getNextStartedActivityForResult() != null);
        }
    }

    /** The local library's top folders, picked in the drawer. */
    private static ListView openLocalLibrary(MainScreen screen) {
        // The local media server comes up after the engine starts, so the drawer is used only once
        // it exists.
        waitFor(() -> screen.service.getLocalServer() != null);
        ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
        // Clicks the first drawer group to expand it, then waits until the local server's own
        // device row is laid out.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, drawer.getItemIdAtPosition(0));
        waitFor(() -> rowOf(drawer, screen.service.getLocalServer().getDevice()) != null);
        // Tapping the local device opens its root in the library fragment; the wait for the Music
        // row marks that its top folders have loaded.
        tapItem(drawer, screen.service.getLocalServer().getDevice());
        ListView list = screen.activity.getLibraryFragment().getView().findViewById(R.id.list);
        waitFor(() -> row(list, screen.activity.getString(R.string.music)) != null);
        return list;
    }
}
