/*
 * Runs the Qobuz client against a QobuzService listening on loopback, on the port taken from the
 * qobuz.api.url system property. The service is seeded once with a genre, an artist, an album and
 * one track whose audio is a temp file. Some tests sign in through the settings login task,
 * publish a LocalMediaServer over LoopbackUpnp and find containers by title in its
 * ContentDirectory. The last test drives a bare QobuzClient directly. The service and the audio
 * file are static and shared by every test, and the paid-billing flag is reset after each one.
 */
package com.evvera.qobuz;

import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.browse;
import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.search;
import static com.evvera.android.bubbleupnp.mediaserver.LocalMediaServerTest.titled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Looper;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.billing.BillingService;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.bubbleupnp.mediaserver.QobuzContentProvider;
import com.evvera.android.bubbleupnp.mediaserver.prefs.QobuzPrefsActivity;
import com.real1.bebin2tv.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.audio.StringCodec;
import app.upnp.LoopbackUpnp;
import retrofit.RetrofitError;
import servicestandin.QobuzService;

/** QobuzClient against the Qobuz stand-in on loopback, at the address the build sets (the client reads it once, when it loads). */
@RunWith(RobolectricTestRunner.class)
public class QobuzClientTest {
    /**
     * Created once in startService and stopped once in stopService, so its catalogue, favourites
     * and recorded stream reports persist across all tests in the class.
     */
    static QobuzService service;
    /**
     * Served as the content of track t1; libraryBrowsesAndPlaysThroughTheProxy overwrites it, so
     * tests compare against the file's current bytes rather than fixed ones.
     */
    static File audio;

    @After
    public void unpaid() {
        // unlicensedWithoutTrialTheFolderStaysOff depends on this flag being false, and only the
        // browsing test sets it to true.
        BillingService.setPaidForTest(false);
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @BeforeClass
    public static void startService() throws Exception {
        // the app's client sends the build's app id and secret
        service = new QobuzService(QobuzClient.DEFAULT_APP_ID, QobuzClient.DEFAULT_APP_SECRET, "bob", "pw", true);
        // at the address the build gives the client (pom.xml)
        service.start(java.net.URI.create(System.getProperty("qobuz.api.url")).getPort());
        // The service streams this file's bytes for the track, so changing the file changes what a
        // play returns without reseeding the catalogue.
        audio = File.createTempFile("track", ".flac");
        Files.write(audio.toPath(), new byte[]{'f', 'L', 'a', 'C', 9});
        // Links the seed records by id: album a1 belongs to artist r1 and genre g1, and track t1
        // is number 1 on a1 with a length of 120 seconds.
        service.addGenre("g1", "Jazz");
        service.addArtist("r1", "Blue Trio");
        service.addAlbum("a1", "Blue Nights", "r1", "g1");
        service.addTrack("t1", "Blue Intro", "a1", 1, 120, audio);
    }

    /** Signs in from the settings' login task. */
    static boolean signIn(String password) throws Exception {
        // Both credentials are stored in the app's settings before the task runs, so each call
        // overwrites what the previous call saved.
        QobuzPrefsActivity.setUsername(RuntimeEnvironment.getApplication(), "bob");
        QobuzPrefsActivity.setPassword(RuntimeEnvironment.getApplication(), password);
        // The task is given a null argument and awaited with get(), so the caller receives the
        // task's boolean result synchronously.
        boolean ok = new QobuzPrefsActivity.LoginTask(null).execute().get();
        // Idling the main looper runs work the task posted to it, including the toast that the
        // failed-login check reads.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ok;
    }

    /** The local media server's content directory as a UPnP client on this machine browses it. */
    static void withContentDirectory(int port, CdsTest test) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidUpnpService engine = Robolectric.buildService(AndroidUpnpService.class).get();
        // The finally block below shuts the server down inside this try, so the server always
        // stops before LoopbackUpnp is closed.
        try (LoopbackUpnp upnp = new LoopbackUpnp()) {
            // Callers pass different ports, 58153 and 58154, and each call builds a new device
            // with a random UDN.
            LocalMediaServer server = new LocalMediaServer(engine, upnp.deviceHost, "Qobuz test", R.drawable.ic_launcher,
                    port, new UDN(UUID.randomUUID()), new StringCodec());
            try {
                // Publishes the server's device on the loopback network and passes the test its
                // ContentDirectory service, which the browse and search helpers call.
                test.run(upnp, upnp.publish(server.getLocalDevice()).findService(new UDAServiceType("ContentDirectory")));
            } finally {
                server.shutdown();
            }
        }
    }

    /**
     * A lambda target used instead of Runnable because the browse and search helpers throw checked
     * exceptions.
     */
    interface CdsTest {
        void run(LoopbackUpnp upnp, Service cds) throws Exception;
    }

    @Test
    public void unlicensedWithoutTrialTheFolderStaysOff() throws Exception {
        // Sign-in succeeds but no licence is set, so the Qobuz folder is still listed in the root
        // while browsing into it returns zero children.
        assertTrue(signIn("pw"));
        withContentDirectory(58153, (upnp, cds) -> {
            String qobuz = titled(browse(upnp, cds, "0"), RuntimeEnvironment.getApplication().getString(R.string.qobuz)).getId();
            assertEquals(0, browse(upnp, cds, qobuz).getCount());
        });
    }

    @Test
    public void libraryBrowsesAndPlaysThroughTheProxy() throws Exception {
        // the unlocker bought in the store (the billing stand-in, set by this test only) is the licence
        BillingService.setPaidForTest(true);
        // A wrong password makes the task return false, and the toast shows the service's error
        // text unchanged.
        assertTrue(!signIn("bad"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Invalid username/email and password combination"));
        assertTrue(signIn("pw"));
        // Adds the album to favourites through the client's API, which gives the Albums folder
        // exactly one entry to find.
        BubbleUpnpApp.getInstance().getQobuzClient().qobuz.addFavoriteAlbum("a1");
        withContentDirectory(58154, (upnp, cds) -> {
            android.content.Context app = RuntimeEnvironment.getApplication();
            String qobuz = titled(browse(upnp, cds, "0"), app.getString(R.string.qobuz)).getId();
            String albums = titled(browse(upnp, cds, qobuz), app.getString(R.string.albums)).getId();
            String album = titled(browse(upnp, cds, albums), "Blue Nights").getId();
            String url = titled(browse(upnp, cds, album), "Blue Intro").getFirstResource().getValue();
            // The count is taken before playing, so the start and end reports are read at indexes
            // reports and reports + 1 whatever earlier tests recorded.
            int reports = service.streamReports.size();
            // a stream longer than the sockets on the way hold: it ends when the client has read it, 30 s (of the host's clock) on
            Files.write(audio.toPath(), new byte[32 << 20]);
            try (java.io.InputStream in = new URL(url).openStream()) {
                // Reads one byte first so the stream is open before the clock moves; the remaining
                // read then expects 33554432 - 1 = 33554431 bytes.
                assertEquals(0, in.read());
                // Moves the Robolectric clock forward; the end report expected below carries
                // "duration":30 from this jump.
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(30));
                assertEquals((32 << 20) - 1, in.readAllBytes().length);
            }
            // Qobuz is told of the play, and of its end with the seconds streamed
            com.evvera.tidal.TidalClientTest.await(() -> service.streamReports.size() > reports + 1);
            assertTrue(service.streamReports.toString(), service.streamReports.get(reports).startsWith("reportStreamingStart"));
            assertTrue(service.streamReports.toString(), service.streamReports.get(reports + 1).contains("\"duration\":30"));

            // a track search: the Qobuz section of the results
            titled(search(upnp, cds, "(upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"Intro\")"), "Blue Intro");

            // Discover: a genre's featured albums
            String jazz = titled(browse(upnp, cds, qobuz), "Jazz").getId();
            // Takes the first title of the featured-titles array; the container with that title
            // under the genre must list the seeded album.
            String newReleases = titled(browse(upnp, cds, jazz), app.getResources().getStringArray(R.array.qobuz_featured_titles)[0]).getId();
            titled(browse(upnp, cds, newReleases), "Blue Nights");
        });
    }

    @Test
    public void playlistAddsAPurchaseToFavouritesAndSettingsSignOut() throws Exception {
        assertTrue(signIn("pw"));
        org.robolectric.android.controller.ServiceController<AndroidUpnpService> engine = com.evvera.tidal.TidalClientTest.startEngine();
        try {
            com.evvera.android.bubbleupnp.MainTabActivity main = Robolectric.buildActivity(com.evvera.android.bubbleupnp.MainTabActivity.class).setup().get();
            // Derives the Purchases container id from the Tracks container id for class 100 by
            // replacing the lowercase localised word for tracks with the word for purchases.
            String purchases = QobuzContentProvider.getContainerId(100).replace(
                    RuntimeEnvironment.getApplication().getString(R.string.tracks).toLowerCase(java.util.Locale.US),
                    RuntimeEnvironment.getApplication().getString(R.string.purchases).toLowerCase(java.util.Locale.US));
            // The item id puts t1 under the purchases tracks path, so the menu action takes the
            // track id from the id string and not from the title.
            com.evvera.upnp.utils.didl.DIDLItem track = com.evvera.upnp.utils.didl.DIDLItem.fromDIDL("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"" + purchases + "/tracks/t1\" parentID=\"" + purchases + "/tracks\" restricted=\"1\"><dc:title>Blue Intro</dc:title>"
                    + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>");
            // Selects menu entry 19 on the item, then waits until the service lists t1 among the
            // favourite tracks.
            main.getPlaylistFragment().onPlaylistItemMenuSelected(new org.robolectric.fakes.RoboMenuItem(19), track);
            com.evvera.tidal.TidalClientTest.await(() -> service.getFavorites("tracks").contains("t1"));

            // sign out from the settings
            QobuzPrefsActivity prefs = Robolectric.buildActivity(QobuzPrefsActivity.class).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The logout preference's click listener is called directly instead of through a
            // screen tap.
            android.preference.Preference logout = prefs.findPreference("qobuz_logout");
            logout.getOnPreferenceClickListener().onPreferenceClick(logout);
            com.evvera.tidal.TidalClientTest.await(() -> !BubbleUpnpApp.getInstance().getQobuzClient().hasUserAuthToken());
            // Signing out must also remove the saved password, not just clear the token.
            assertEquals(null, QobuzPrefsActivity.getPassword(RuntimeEnvironment.getApplication()));
        } finally {
            // The engine is destroyed even when an assertion fails, so no running engine is left
            // for later tests.
            engine.destroy();
        }
    }

    @Test
    public void signsInBrowsesAndStreams() throws Exception {
        QobuzClient client = new QobuzClient();
        try {
            client.login("bob", "bad");
            fail();
        } catch (RetrofitError e) {
            // extractUserError returns the service's message from the RetrofitError unchanged, the
            // same text the settings toast shows.
            assertEquals("Invalid username/email and password combination", QobuzClient.extractUserError(e));
        }
        client.login("bob", "pw");
        assertTrue(client.hasUserAuthToken());

        client.qobuz.addFavoriteAlbum("a1");
        assertEquals("Blue Nights", client.getFavoriteAlbums().get(0).title);
        assertEquals("Blue Intro", client.qobuz.searchTracks("intro").getItems().get(0).title);
        assertEquals("Jazz", client.qobuz.getGenres().getItems().get(0).name);

        // sample false means the full track is served and not a preview.
        QobuzClient.StreamUrl url = client.getFileUrl("t1", QobuzClient.QUALITY_FLAC);
        assertEquals(false, url.sample);
        // Fetches the returned URL directly and compares it with the file as it is now.
        assertArrayEquals(Files.readAllBytes(audio.toPath()), new URL(url.url).openStream().readAllBytes());
        assertTrue(client.reportStreamStart("t1", QobuzClient.QUALITY_FLAC, false));
        assertEquals(1, service.streamReports.size());
    }
}
