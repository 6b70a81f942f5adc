/*
 * Plays a video whose file name holds a title and year. It then chooses menu item 14 on that
 * playlist entry and expects the app to look the movie up through a local TraktService that knows
 * one movie. The result should be the movie's IMDb page, opened in WebViewActivity with the
 * movie's title.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import servicestandin.TraktService;

/** "View on IMDb" for a playlist video finds the movie on Trakt and opens its IMDb page. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoTest {

    @Test
    public void imdbPageOfTheMovieTheFileNameNames() throws Exception {
        TraktService trakt = new TraktService("ann", "pw");
        trakt.start();
        trakt.addMovie(7, "Big Buck Bunny", 2008, "tt1254207");
        System.setProperty("trakt.api.url", trakt.apiUrl());
        // guessit.url points at the same TraktService, so any requests to that address go to the
        // service this test started.
        System.setProperty("guessit.url", trakt.getBaseUrl());
        // the library holds no TIDAL here (its client reads its address once, when first used)
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tidal_enable", false).commit();
        // The flag is written both to the default shared preferences and to
        // BasePreferenceActivity.getPrefs().
        BasePreferenceActivity.getPrefs().edit().putBoolean("tidal_enable", false).commit();
        MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN));
        AndroidUpnpService service = screen.service;
        try {
            // The %20 escapes decode to "Big Buck Bunny (2008).mkv", whose title and year match
            // the movie added to the service.
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/Big%20Buck%20Bunny%20(2008).mkv"), "video/x-matroska")
                    .putExtra("enqueue_mode", 1));
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            shadowOf(Looper.getMainLooper()).idle();
            // Empties the started-activity queue, so the page found below is the one the menu
            // choice opened.
            while (shadowOf(screen.activity).getNextStartedActivity() != null) {
                // the screen's own start-up
            }

            screen.activity.getPlaylistFragment().onPlaylistItemMenuSelected(new RoboMenuItem(14), service.getPlaylist().getItems().get(0));
            Intent page = null;
            // Polls up to 200 times, 50 ms apart (about ten seconds), idling the main looper each
            // time, until an activity has been started.
            for (int i = 0; i < 200 && page == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                page = shadowOf(screen.activity).getNextStartedActivity();
            }
            assertNotNull(page);
            // the setting's default: the app's own web view
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            // The page extra ends in the IMDb id added with the movie, and the window title is the
            // movie's title.
            assertEquals("https://www.imdb.com/title/tt1254207", page.getStringExtra("text"));
            assertEquals("Big Buck Bunny", page.getStringExtra("windowTitle"));
        } finally {
            screen.close();
            trakt.stop();
        }
    }
}
