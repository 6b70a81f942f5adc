/*
 * Both tests drive the engine service's local renderer and wait for side effects through await.
 * The first test plays a tagged WAV made by an external ffmpeg process. With scrobble_method
 * "lastfm" it expects a metachanged broadcast, and after the method is switched to
 * "simple_lastfm", playstatechanged broadcasts for pause, play and stop. The second test signs a
 * user in to a local Trakt service, plays a video URL, reports positions with scrobble transitions
 * and reads the three recorded scrobbles.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.upnp.linn.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import servicestandin.TraktService;

/** A track played on the local renderer is scrobbled by the method the settings name. */
@RunWith(RobolectricTestRunner.class)
public class ScrobbleTest {

    /**
     * Checks the condition before each round, so it returns at once when already true. Otherwise
     * it runs at most 200 rounds of a looper idle and a 50 ms sleep (about 10 s), then asserts.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Walks the recorded broadcasts from newest to oldest and returns the latest with this action,
     * or null if there is none.
     */
    static Intent last(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    @Test
    public void lastFmAppsGetTheTrackWithTheArtistReadFromTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written to the default preferences, while scrobble_method goes to the settings screens'
        // own store.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_local_media_server_new", false).commit();
        // the settings screens' preferences (kept from the first application of the test run)
        BasePreferenceActivity.getPrefs().edit().putString("scrobble_method", "lastfm").commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try (MediaFiles files = new MediaFiles()) {
            // Waits until the engine has chosen an active renderer.
            await(() -> service.getActiveRenderer() != null);
            // the artist the file's tags give (the app reads them with its ffmpeg); the item's own album stays
            Path tagged = Files.createTempFile("tone", ".wav");
            // Needs ffmpeg on the PATH and asserts exit code 0. It writes a 2 s stereo 8 kHz sine,
            // tagged with an artist and album, over the empty temp file (-y).
            assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2:sample_rate=8000", "-ac", "2",
                    "-metadata", "artist=Tagged Artist", "-metadata", "album=Tagged Album", tagged.toString()).inheritIO().start().waitFor());
            // files.put serves the bytes at that path and returns their URL.
            String url = files.put("/tone.wav", Files.readAllBytes(tagged));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0)); // long enough not to end by itself

            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav")
                    .putExtra("song", "03 - Tone.wav").putExtra("album", "Album A"));
            // Because await returned, last() is non-null on the next line.
            await(() -> last(app, "fm.last.android.metachanged") != null);
            Intent started = last(app, "fm.last.android.metachanged");
            // The broadcast is sent explicitly to package fm.last.android.
            assertEquals("fm.last.android", started.getComponent().getPackageName());
            assertEquals("Tagged Artist", started.getStringExtra("artist"));
            assertEquals("Album A", started.getStringExtra("album"));
            // "03 - Tone.wav" becomes "Tone": the leading number and the extension are dropped.
            assertEquals("Tone", started.getStringExtra("track"));
            assertTrue(started.getBooleanExtra("playing", false));

            // the method changed in the settings takes over at the next event
            BasePreferenceActivity.getPrefs().edit().putString("scrobble_method", "simple_lastfm").commit();
            Player player = service.getActiveRenderer().getPlaylistPlaybackControls();
            service.pausePlayback(player);
            await(() -> last(app, "com.adam.aslfms.notify.playstatechanged") != null);
            Intent paused = last(app, "com.adam.aslfms.notify.playstatechanged");
            // Pause is reported as state 2; the later waits expect 1 after resuming and 3 after
            // stopping.
            assertEquals(2, paused.getIntExtra("state", -1));
            assertEquals("Tone", paused.getStringExtra("track"));
            assertEquals(app.getPackageName(), paused.getStringExtra("app-package"));

            service.playPause(player);
            // Dereferencing last() is safe here because the earlier wait already saw this action.
            await(() -> last(app, "com.adam.aslfms.notify.playstatechanged").getIntExtra("state", -1) == 1);
            service.stopPlayback();
            await(() -> last(app, "com.adam.aslfms.notify.playstatechanged").getIntExtra("state", -1) == 3);
            assertEquals(Player.TransportState2.Stopped, service.getPlaylist().getState());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void aVideoIsScrobbledToTheLinkedTraktAccount() throws Exception {
        TraktService trakt = new TraktService("ann", "pw");
        trakt.start();
        // Id 7, title and year match the file name played below.
        trakt.addMovie(7, "Big Buck Bunny", 2008, "tt1254207");
        System.setProperty("trakt.api.url", trakt.apiUrl());
        System.setProperty("guessit.url", trakt.getBaseUrl());
        // Trades the sign-in code for an access token with the client credentials; storing it
        // under KEY_ACCESS_TOKEN links the account.
        String token = new com.dravonex.trakt5.TraktV2(TraktPrefsActivity.CLIENT_ID, TraktPrefsActivity.CLIENT_SECRET, TraktPrefsActivity.REDIRECT_URI)
                .exchangeCodeForAccessToken(trakt.signIn("ann", "pw", TraktPrefsActivity.CLIENT_ID)).body().access_token;
        TraktPrefsActivity.getPrefs().edit().putString(TraktPrefsActivity.KEY_ACCESS_TOKEN, token).commit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService service = controller.get();
        try {
            await(() -> service.getActiveRenderer() != null);
            // The file name carries the title and year that the scrobble has to match.
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/Big%20Buck%20Bunny%20(2008).mkv"), "video/x-matroska")
                    .putExtra("enqueue_mode", 1));
            // Selects the enqueued video so the scrobble calls refer to it.
            service.getPlaylist().setSelectedItem(service.getPlaylist().getItems().get(0));
            // the renderer's reports as the video plays, is paused halfway and stopped near its end
            service.getActiveRenderer().onTimeChange(0, 600);
            // Each call passes the previous and the new state; Stopped to Playing gives "start",
            // Playing to Paused "pause", Paused to Stopped "scrobble".
            service.scrobble(Player.TransportState2.Stopped, Player.TransportState2.Playing);
            service.getActiveRenderer().onTimeChange(300, 600);
            service.scrobble(Player.TransportState2.Playing, Player.TransportState2.Paused);
            service.getActiveRenderer().onTimeChange(570, 600);
            service.scrobble(Player.TransportState2.Paused, Player.TransportState2.Stopped);
            // The calls to the service finish asynchronously, so this waits for all three.
            await(() -> trakt.scrobbles.size() == 3);
            assertEquals(List.of("start Big Buck Bunny 0.0", "pause Big Buck Bunny 50.0", "scrobble Big Buck Bunny 95.0"), trakt.scrobbles);
        } finally {
            controller.destroy();
            trakt.stop();
        }
    }
}
