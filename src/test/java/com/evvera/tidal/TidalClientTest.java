/*
 * Runs TidalClient against a TidalService listening on loopback, on the port taken from the
 * tidal.login.url system property. The service is seeded with one album holding two tracks that
 * share an audio file. The tests cover password sign-in, an OAuth2 code exchange and refresh,
 * sign-in from the settings web page with the token restored at startup, browsing and streaming
 * through a LocalMediaServer over LoopbackUpnp, and playlist menu actions on a running engine. It
 * also provides the await and startEngine helpers that QobuzClientTest reuses. Tests that use
 * settings screens first clear a cached static prefs field on BasePreferenceActivity by
 * reflection.
 */
package com.evvera.tidal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.real1.bebin2tv.R;

import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLContent;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import app.audio.StringCodec;
import app.upnp.LoopbackUpnp;
import retrofit.RetrofitError;
import servicestandin.TidalService;

import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.browse;
import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.search;
import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.titled;

/** TidalClient against the TIDAL stand-in on loopback, at the address the build sets (the client reads it once, when it loads). */
@RunWith(RobolectricTestRunner.class)
public class TidalClientTest {
    static TidalService service;
    static File audio;

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @BeforeClass
    public static void startService() throws Exception {
        // The first two arguments are the only account that signs in; the first test expects a
        // request for QUALITY_HI_RES to be clamped to QUALITY_LOSSLESS.
        service = new TidalService("ann", "secret", "HI_RES");
        // at the address the build gives the client (pom.xml)
        service.start(java.net.URI.create(System.getProperty("tidal.login.url")).getPort());
        // Both tracks stream this same file, so every download is compared with its bytes.
        audio = File.createTempFile("track", ".flac");
        Files.write(audio.toPath(), new byte[]{'f', 'L', 'a', 'C', 1, 2, 3});
        // Album a1 by artist r1 holds t1 (number 1, 200 seconds) and t2 (number 2, 180 seconds);
        // track radio for t1 is expected to start with t2.
        service.addArtist("r1", "Night Band");
        service.addAlbum("a1", "Night Songs", "r1");
        service.addTrack("t1", "Night Drive", "a1", 1, 200, audio);
        service.addTrack("t2", "Morning", "a1", 2, 180, audio);
    }

    @Test
    public void signsInBrowsesSearchesAndStreams() throws Exception {
        TidalClient client = new TidalClient("token", "unique");
        try {
            client.login("ann", "wrong");
            fail();
        } catch (RetrofitError e) {
            assertEquals("Invalid username or password", TidalClient.extractUserError(e));
        }
        // A wrong password raises RetrofitError, and extractUserError returns the service's own
        // message from it.
        client.login("ann", "secret");
        assertTrue(client.hasSubscription());
        assertEquals(TidalClient.QUALITY_LOSSLESS, client.clampAudioQuality(TidalClient.QUALITY_HI_RES));

        client.getTidal().addFavoriteAlbum("a1");
        assertEquals("Night Songs", client.getFavoriteAlbums().get(0).title);
        assertEquals(2, client.getAlbumTracks("a1").size());
        assertEquals("t1", client.searchTracks("night").get(0).id);
        // The track radio for t1 returns the album's other track first.
        assertEquals("t2", client.getTrackRadio("t1").get(0).id);

        // Requests the stream URL for quality LOSSLESS and downloads it without going through the
        // app's proxy.
        HttpURLConnection c = (HttpURLConnection) new URL(client.getTrackStreamUrl("t1", "LOSSLESS").url).openConnection();
        assertArrayEquals(Files.readAllBytes(audio.toPath()), c.getInputStream().readAllBytes());
    }

    @Test
    public void oauthSignInThenTokenRefresh() throws Exception {
        TidalClient client = new TidalClient("token", "unique");
        client.setUsingOAuth2("client-id", "app://tidal", null, false);
        String page = client.getOAuth2LoginUrl("s1", Locale.US);
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header with the code can be read from this
        // response.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Posting the form credentials to the login page makes the service answer with a redirect
        // that carries a code and the state s1.
        c.getOutputStream().write("username=ann&password=secret".getBytes());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.startsWith("app://tidal?code="));
        String code = location.substring("app://tidal?code=".length(), location.indexOf("&state=s1"));

        // Exchanging the code yields the token and sets the client's username from it.
        TidalClient.OAuth2Token token = client.handleRedirectUriCode(code);
        assertEquals("ann", client.getUsername());
        String first = token.access_token;
        // Calling login() with no arguments refreshes the token: the same token object's
        // access_token then differs from the value saved before.
        client.login();
        assertTrue(!first.equals(token.access_token));
        // size() / 2 == 1 holds for 2 or 3 tracks, and the album has 2.
        assertEquals(1, client.getAlbumTracks("a1").size() / 2);
    }

    @Test
    public void appSignsInOnTheWebPageAndRestoresTheTokenAtStart() throws Exception {
        // The settings screens cache their preferences in a static field; setting it to null makes
        // them load this test's application.
        java.lang.reflect.Field cachedPrefs = com.evvera.android.bubbleupnp.BasePreferenceActivity.class.getDeclaredField("prefs");
        cachedPrefs.setAccessible(true);
        cachedPrefs.set(null, null);
        // The property applies only for this test and is cleared in finally, so other tests still
        // sign in with a password.
        System.setProperty("tidal.client.id", "app-id");
        try {
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            TidalPrefsActivity.showLoginDialog(activity, null, null, "from_library");
            // The login dialog starts an activity whose intent carries the login page URL in the
            // "text" extra.
            android.content.Intent web = Shadows.shadowOf(activity).getNextStartedActivity();
            HttpURLConnection c = (HttpURLConnection) new URL(web.getStringExtra("text")).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write("username=ann&password=secret".getBytes());
            android.net.Uri redirect = android.net.Uri.parse(c.getHeaderField("Location"));
            // Passes the code and state from the redirect to the settings redirect task, which
            // must report success.
            assertTrue(new TidalPrefsActivity.OAuth2RedirectTask(redirect.getQueryParameter("code"), redirect.getQueryParameter("state")).execute().get());

            // Clearing the app's cached client makes getTidalClient build a new one, which must
            // restore the username and OAuth2 mode from what sign-in saved.
            java.lang.reflect.Field client = BubbleUpnpApp.class.getDeclaredField("tidalClient");
            client.setAccessible(true);
            client.set(BubbleUpnpApp.getInstance2(), null);
            assertEquals("ann", BubbleUpnpApp.getInstance2().getTidalClient().getUsername());
            assertTrue(BubbleUpnpApp.getInstance2().getTidalClient().isUsingOAuth2());
        } finally {
            System.clearProperty("tidal.client.id");
        }
    }

    /** Signs in from the settings' login task, once with a wrong password. */
    static boolean signIn(String password) throws Exception {
        // Unlike the Qobuz helper, these setters take no Context.
        TidalPrefsActivity.setUsername("ann");
        TidalPrefsActivity.setPassword(password);
        // The task gets a null argument and is awaited with get(), so the caller receives its
        // boolean result synchronously.
        TidalPrefsActivity.LoginTask task = new TidalPrefsActivity.LoginTask(null);
        boolean ok = task.execute().get();
        // Runs work the task posted to the main looper, including the error toast checked after a
        // failed sign-in.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ok;
    }

    @Test
    public void libraryBrowsesPlaysThroughTheProxyAndOffersTrackRadio() throws Exception {
        // the settings screens keep the preferences of the first application they saw: this test's is a new one
        java.lang.reflect.Field cachedPrefs = com.evvera.android.bubbleupnp.BasePreferenceActivity.class.getDeclaredField("prefs");
        cachedPrefs.setAccessible(true);
        cachedPrefs.set(null, null);
        // A failed sign-in comes first, so the later success must replace its state.
        assertTrue(!signIn("wrong"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid username or password"));
        assertTrue(signIn("secret"));
        BubbleUpnpApp.getInstance().getTidalClient().getTidal().addFavoriteAlbum("a1");

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // get() without create() gives the media server an engine whose onCreate has not run.
        AndroidUpnpService engine = Robolectric.buildService(AndroidUpnpService.class).get();
        try (LoopbackUpnp upnp = new LoopbackUpnp()) {
            // Uses port 58152, separate from the ports the Qobuz tests use.
            LocalMediaServer server = new LocalMediaServer(engine, upnp.deviceHost, "Tidal test", R.drawable.ic_launcher,
                    58152, new UDN(java.util.UUID.randomUUID()), new StringCodec());
            try {
                Service cds = upnp.publish(server.getLocalDevice()).findService(new UDAServiceType("ContentDirectory"));
                String tidal = titled(browse(upnp, cds, "0"), engine.getString(R.string.tidal)).getId();
                String albums = titled(browse(upnp, cds, tidal), engine.getString(R.string.albums)).getId();
                String album = titled(browse(upnp, cds, albums), "Night Songs").getId();
                String url = titled(browse(upnp, cds, album), "Night Drive").getFirstResource().getValue();
                // The URL in the track's resource points at the server's proxy, and its content
                // must equal the file's bytes.
                assertArrayEquals(Files.readAllBytes(audio.toPath()), new URL(url).openStream().readAllBytes());

                // a track search: the TIDAL section of the results
                titled(search(upnp, cds, "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"Night\")"), "Night Drive");

                // the radio the playlist's "track radio" browses
                DIDLContent radio = browse(upnp, cds, TidalRootContainer.getRootIdForClass(100) + "/t1/radio");
                titled(radio, "Morning");
            } finally {
                server.shutdown();
            }
        }
    }

    /** Waits (the main looper turning) until the condition holds, 20 s at most. */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        // The deadline is 20000 ms, so with a 50 ms sleep the loop runs about 400 times at most.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling the main looper lets callbacks posted to it run; sleeping gives background
            // threads time to make progress.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks the condition once more after the loop, so a success at the deadline still passes
        // and a timeout fails with an assertion.
        assertTrue(condition.getAsBoolean());
    }

    /** The engine as the main screen and the settings bind it, with its local renderer active and its local media server listed. */
    public static org.robolectric.android.controller.ServiceController<AndroidUpnpService> startEngine() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The same intent is used to build the service and to register its binder, so bindService
        // with it reaches this engine.
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        // its media server on a port of its own: an engine another test left running may hold the usual one
        System.setProperty("local.mediaserver.port", "58093");
        // The property applies only during create(), because the finally block clears it right
        // after.
        org.robolectric.android.controller.ServiceController<AndroidUpnpService> engine;
        try {
            // create() runs onCreate, unlike the bare get() in the library test.
            engine = Robolectric.buildService(AndroidUpnpService.class, intent).create();
        } finally {
            System.clearProperty("local.mediaserver.port");
        }
        // Registers the binder from onBind for this intent, so activities that bind the service
        // get this engine instead of a new one.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), engine.get().onBind(intent));
        // Returns only after the engine has both an active renderer and a local server, which the
        // menu actions below rely on.
        await(() -> engine.get().getActiveRenderer() != null && engine.get().getLocalServer() != null);
        return engine;
    }

    @Test
    public void playlistAddsToFavouritesStartsTrackRadioAndSettingsSignOut() throws Exception {
        java.lang.reflect.Field cachedPrefs = com.evvera.android.bubbleupnp.BasePreferenceActivity.class.getDeclaredField("prefs");
        cachedPrefs.setAccessible(true);
        cachedPrefs.set(null, null);
        assertTrue(signIn("secret"));
        org.robolectric.android.controller.ServiceController<AndroidUpnpService> engine = startEngine();
        try {
            com.evvera.android.bubbleupnp.MainTabActivity main = Robolectric.buildActivity(com.evvera.android.bubbleupnp.MainTabActivity.class).setup().get();
            com.evvera.upnp.utils.didl.DIDLItem track = com.evvera.upnp.utils.didl.DIDLItem.fromDIDL("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"tidal/tracks/t1\" parentID=\"tidal/tracks\" restricted=\"1\"><dc:title>Night Drive</dc:title>"
                    + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>");

            // Menu entry 18 on the item; the test then waits until the service lists t1 among the
            // favourite tracks.
            main.getPlaylistFragment().onPlaylistItemMenuSelected(new org.robolectric.fakes.RoboMenuItem(18), track);
            await(() -> service.getFavorites("tracks").contains("t1"));
            // track radio, browsed from the engine's local media server, is queued
            main.getPlaylistFragment().onPlaylistItemMenuSelected(new org.robolectric.fakes.RoboMenuItem(20), track);
            // Menu entry 20 must leave exactly one item in the engine's playlist, the radio's
            // Morning.
            await(() -> engine.get().getPlaylist().getItems().size() == 1 && "Morning".equals(engine.get().getPlaylist().getItems().get(0).getTitle()));

            // sign out from the settings
            TidalPrefsActivity prefs = Robolectric.buildActivity(TidalPrefsActivity.class).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            android.preference.Preference logout = prefs.findPreference("tidal_logout");
            // The listener is called directly; the same preference is clicked again below after
            // signing in again.
            logout.getOnPreferenceClickListener().onPreferenceClick(logout);
            await(() -> !BubbleUpnpApp.getInstance().getTidalClient().hasSession());
            // The toast must show the app's logout-success string.
            assertEquals(prefs.getString(R.string.logout_sucessful), ShadowToast.getTextOfLatestToast());
            // and with no renderer selected
            assertTrue(signIn("secret"));
            // Clears the selected renderer before the second logout, which must still end the
            // session.
            engine.get().selectRenderer(null, false);
            logout.getOnPreferenceClickListener().onPreferenceClick(logout);
            await(() -> !BubbleUpnpApp.getInstance().getTidalClient().hasSession());
        } finally {
            // Destroying the engine in finally releases its media server port for later tests,
            // even when an assertion fails.
            engine.destroy();
        }
    }
}
