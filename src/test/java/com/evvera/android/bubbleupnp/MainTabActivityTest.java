package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen comes up bound to the engine service, and shows each of its tabs; the intents it routes. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    /**
     * The display settings of the side menu and tabs: its icon at the bottom left, not
     * the toolbar's; it is transparent, the tabs are in their own theme.
     */
    @Test
    public void displaySettingsShapeTheSideMenuAndTabs() {
        BasePreferenceActivity.getPrefs().edit().putString("side_menu_icon_location", "1").putBoolean("drawer_locked", false)
                .putBoolean("drawer_transparent", true).putString("tabs_theme", "3").commit();
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            assertNull(((Toolbar) screen.activity.findViewById(R.id.toolbar)).getNavigationIcon());
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.side_menu_button).getVisibility());
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) screen.activity.findViewById(R.id.drawer_list).getBackground()).getColor());
            View tabs = (View) screen.activity.findViewById(R.id.bottom_navigation).getParent();
            assertEquals(screen.activity.getColor(R.color.background_contrast_black), ((ColorDrawable) tabs.getBackground()).getColor());
        }
    }

    @Test
    public void mainScreenShowsItsTabs() {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, service).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                service, service.getComponent(), engine.get().onBind(service));

        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainTabActivity activity = controller.get();

        assertTrue(activity.getNowPlayingFragment().isActive());
        assertEquals(engine.get(), activity.getUpnpService());

        // Each tab of the bottom navigation is shown in turn; the Playlist and Radio tabs are named in the toolbar.
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            int tab = tabs.getMenu().getItem(i).getItemId();
            tabs.setSelectedItemId(tab);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab, activity.getCurrentTab());
            if (tab == MainTabActivity.TAB_PLAYLIST || tab == MainTabActivity.TAB_RADIO)
                assertEquals(String.valueOf(tabs.getMenu().getItem(i).getTitle()), String.valueOf(toolbar.getTitle()));
        }
        controller.pause().stop().destroy();
        engine.destroy();
    }

    /** The drawer's More: the gear opens the settings, the cross exits once confirmed, and asks no more after "Don't ask again". */
    @Test
    public void drawerOpensSettingsAndExits() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            android.widget.ExpandableListView drawer = screen.activity.findViewById(R.id.drawer_list);
            android.view.View more = drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer);
            MainScreen.tap(more.findViewById(R.id.settings_button));
            assertEquals(PrefsActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());

            MainScreen.tap(more.findViewById(R.id.exit_button));
            androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            MainScreen.tap(confirm.getButton(android.content.DialogInterface.BUTTON_NEUTRAL));
            assertTrue(!ControlPrefsActivity.isConfirmExitApp());
            assertEquals(AndroidUpnpService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertTrue(screen.activity.isFinishing());
        }
    }

    /** Intents the running screen receives: a renderer to pick (a widget's), an export to allow (the export notification's). */
    @Test
    public void routesTheRendererChoiceAndTheExportAuthorization() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            screen.deliver(new Intent(screen.activity, MainTabActivity.class).putExtra("select_renderer", true));
            assertEquals(MainTabActivity.TAB_NOW_PLAYING, screen.activity.getCurrentTab());
            android.widget.ListView chooser = MainScreen.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            MainScreen.waitFor(() -> MainScreen.rowOf(chooser, screen.service.getActiveRenderer().getDevice()) != null);

            screen.deliver(new Intent("ACTION_AUTHORIZE_EXPORT"));
            androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            MainScreen.tap(prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
            assertTrue(!prompt.isShowing());
        }
    }

    /** The mini player's next, while stopped, selects the next track: the bar shows its title and loads its cover. */
    @Test
    public void miniPlayerNextShowsTheNextTrack() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            DIDLItem one = AndroidUpnpServiceTest.item("One", "http://127.0.0.1:9/One.mp3");
            DIDLItem two = AndroidUpnpServiceTest.item("Two", "http://127.0.0.1:9/Two.mp3");
            two.setAlbumArtURI("http://127.0.0.1:9/Two.jpg");
            one.setUpnpClassId(DIDLItem.ITEM_MUSIC);
            two.setUpnpClassId(DIDLItem.ITEM_MUSIC);
            screen.service.getPlaylist().appendItems(List.of(one, two));
            screen.service.getPlaylist().setSelectedItem(one);
            screen.activity.showTab(MainTabActivity.TAB_LIBRARY);
            View bar = screen.activity.findViewById(R.id.mini_player);
            MainScreen.tap(bar.findViewById(R.id.next_button));
            MainScreen.waitFor(() -> ((TextView) bar.findViewById(R.id.title)).getText().toString().contains("Two")
                    && coverAskedFor(bar.findViewById(R.id.thumbnail)).contains("/Two.jpg"));
        }
    }

    /** On the Playlist tab, while a song is paused, scrolling the list back hides the mini player and scrolling on shows it. */
    @Test
    public void playlistScrollHidesTheMiniPlayer() {
        try (MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN))) {
            List<DIDLItem> songs = new java.util.ArrayList<>();
            for (int i = 0; i < 40; i++)
                songs.add(AndroidUpnpServiceTest.item("Song " + i, "http://127.0.0.1:9/" + i + ".mp3"));
            screen.service.getPlaylist().appendItems(songs);
            screen.service.getPlaylist().setState(com.evvera.upnp.linn.Player.TransportState2.Paused);
            ((BottomNavigationView) screen.activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(MainTabActivity.TAB_PLAYLIST);
            MainScreen.idle();
            View bar = screen.activity.findViewById(R.id.mini_player);
            android.widget.ListView list = screen.activity.findViewById(R.id.playlist);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // the list laid out (on the next frame), then it scrolls a row down, a row back, a row down again
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            int row = list.getChildAt(0).getHeight() + list.getDividerHeight();
            for (int step : new int[]{row, -row, row}) {
                list.scrollListBy(step);
                assertEquals(step < 0 ? View.GONE : View.VISIBLE, bar.getVisibility());
            }
        }
    }

    /** What the image view's (Glide) request loads: the cover's address. */
    private static String coverAskedFor(View view) {
        try {
            java.lang.reflect.Field model = view.getTag().getClass().getDeclaredField("model");
            model.setAccessible(true);
            return String.valueOf(model.get(view.getTag()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
