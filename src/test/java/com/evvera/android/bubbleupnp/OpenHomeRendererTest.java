/*
 * Starts the app's engine with its OpenHome renderer on Robolectric and drives that renderer over
 * UPnP through the engine's own control point. A local Qobuz service, started once for the class,
 * serves a one-track catalogue. The first test sets credentials through the renderer's credentials
 * service and plays that track. The second test builds a two-item playlist, restarts the engine
 * and reads the playlist back. Actions run on a separate thread through offMain while the test
 * thread waits, and each test destroys the engine it started in a finally block.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.AndroidUpnpServiceTest.openHomeRenderer;
import static com.evvera.android.bubbleupnp.AndroidUpnpServiceTest.startWithOpenHomeRenderer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.openhome.service.OpenHomeServiceId;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.upnp.dlna.action.UpnpAction;
import servicestandin.QobuzService;

/** The app's own OpenHome renderer, driven by a control point: Qobuz credentials and its kept playlist. */
@RunWith(RobolectricTestRunner.class)
public class OpenHomeRendererTest {
    /**
     * Shared by both tests: startQobuz creates it and stopQobuz stops it, so its catalogue and its
     * recorded requests persist from one test to the next.
     */
    static QobuzService qobuz;

    @BeforeClass
    public static void startQobuz() throws Exception {
        // "bob" and "pw" are the credentials the service accepts, so the first test's "wrong"
        // password must fail and "pw" must succeed.
        qobuz = new QobuzService(QobuzClient.DEFAULT_APP_ID, QobuzClient.DEFAULT_APP_SECRET, "bob", "pw", true);
        // Only the port comes from the qobuz.api.url system property; if that property is unset,
        // URI.create receives null and throws NullPointerException before anything starts.
        qobuz.start(URI.create(System.getProperty("qobuz.api.url")).getPort());
        File audio = File.createTempFile("track", ".wav");
        // Writes a generated WAV body so track t1 has real audio for the service to serve.
        Files.write(audio.toPath(), MediaFiles.wav(8000, 2, 16000));
        // The entries link by id: album a1 names artist r1 and genre g1, and track t1 names album
        // a1. The tests refer to the track only as t1.
        qobuz.addGenre("g1", "Jazz");
        qobuz.addArtist("r1", "Blue Trio");
        qobuz.addAlbum("a1", "Blue Nights", "r1", "g1");
        qobuz.addTrack("t1", "Blue Intro", "a1", 1, 120, audio);
    }

    @AfterClass
    public static void stopQobuz() {
        // Releases the service's port once every test in the class has run.
        qobuz.stop();
    }

    /** What a control point's call gives, made off the main thread, whose work goes on meanwhile. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // A FutureTask carries the callable's result, or its exception, back to this thread
        // through get.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // If await gives up, assertTrue fails the test, so a hung action fails instead of blocking
        // forever in get.
        assertTrue(AndroidUpnpServiceTest.await(task::isDone));
        // get rethrows any failure of the call, wrapped in ExecutionException.
        return task.get();
    }

    /**
     * Sends one action of the renderer's Playlist:1 service and returns its first output value, or
     * null if it has none. args alternate name and value, so call(s, r, "SeekId", "Value", id)
     * adds one argument, Value=id. An odd count runs past the array's end.
     */
    static Object call(AndroidUpnpService service, LinnDS renderer, String action, String... args) throws Exception {
        Service playlist = renderer.getDevice().findService(new ServiceType(OpenHomeServiceId.DEFAULT_NAMESPACE, "Playlist", 1));
        UpnpAction a = new UpnpAction(service.getControlPoint().getControlPoint(), playlist, action);
        for (int i = 0; i < args.length; i += 2)
            a.addArgument(args[i], args[i + 1]);
        // awaitResult blocks until the invocation completes, which is why it runs through offMain.
        offMain(() -> { a.awaitResult(); return null; });
        // the first output, if the action has one
        return a.getActionInvocation().getOutput().length == 0 ? null : a.getActionInvocation().getOutput()[0].getValue();
    }

    /**
     * Unlike a plain boolean supplier, a condition here may throw checked exceptions, such as the
     * file read in the second test.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    static boolean await(Check check) throws InterruptedException {
        // Any exception counts as not holding yet, so polling goes on. For example, a read of the
        // saved playlist file before that file exists simply returns false.
        return AndroidUpnpServiceTest.await(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Builds a one-item DIDL-Lite document whose item id and dc:title are both title, and whose
     * res element holds uri as audio/wav.
     */
    static String didl(String title, String uri) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + title + "\" parentID=\"0\" restricted=\"1\"><dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/wav:*\">" + uri + "</res></item></DIDL-Lite>";
    }

    @Test
    public void qobuzCredentialsSetByAControlPointLogInAndItsTracksPlay() throws Exception {
        // The engine starts with its OpenHome renderer enabled; the finally block destroys it even
        // if an assertion fails.
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        try {
            // The renderer appears asynchronously after startup, so the test polls for it before
            // using it.
            assertTrue(await(() -> openHomeRenderer(service) != null));
            LinnDS openHome = openHomeRenderer(service);
            service.selectRenderer(openHome, false);
            // Support for the credential id becomes known only after the renderer has been set up,
            // so it is polled.
            assertTrue(await(() -> openHome.isCredentialSupported("qobuz.com")));
            // the password is encrypted with the device's public key by the app's own control point
            offMain(() -> { openHome.getCredentialsService().setCredentials("qobuz.com", "bob", "wrong"); return null; });
            // The status message carries the login error, and the assertion prints it if the
            // expected text is absent.
            String status = offMain(() -> openHome.getCredentialsService().getStatus("qobuz.com").status);
            assertTrue(status, status.contains("Invalid username/email and password combination"));
            offMain(() -> { openHome.getCredentialsService().setCredentials("qobuz.com", "bob", "pw"); return null; });
            // A null status after the right password means the login succeeded.
            assertEquals(null, offMain(() -> openHome.getCredentialsService().getStatus("qobuz.com").status));

            // ShadowMediaPlayer can only prepare a data source that has registered media info.
            // This registers the URL the renderer's player opens for t1, with a 120000 ms duration
            // and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(qobuz.getBaseUrl() + "/audio/t1"), new ShadowMediaPlayer.MediaInfo(120000, 0));
            // AfterId 0 inserts at the head of the playlist. The first output is the new item's
            // id, which SeekId then uses.
            String id = call(service, openHome, "Insert", "AfterId", "0", "Uri", "qobuz://track?version=2&trackId=t1",
                    "Metadata", didl("Blue Intro", "qobuz://track?version=2&trackId=t1")).toString();
            call(service, openHome, "SeekId", "Value", id);
            assertTrue(await(() -> openHome.getPlaylist().getState() == Player.TransportState2.Playing));
            assertTrue(qobuz.requests.toString(), qobuz.requests.stream().anyMatch(r -> r.endsWith("/track/getFileUrl")));
        } finally {
            engine.destroy();
        }
    }

    @Test
    public void thePlaylistItsCurrentTrackAndRepeatComeBackAfterARestart() throws Exception {
        ServiceController<AndroidUpnpService> engine = startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        // The engine persists its playlist to openhome_playlist.xml in its files directory, and
        // the restarted engine reads it from there.
        File saved = new File(service.getFilesDir(), "openhome_playlist.xml");
        // Declared outside the try so that the second half can compare against them.
        String second, a, b;
        // a and b are the URLs that files.put returns. The files stop being served when the try
        // ends, but the restart only reads the playlist and plays nothing.
        try (MediaFiles files = new MediaFiles()) {
            a = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
            b = files.put("/b.wav", MediaFiles.wav(8000, 2, 16000));
            // Only b needs media info because only b is played, through SeekId.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(120000, 0));
            assertTrue(await(() -> openHomeRenderer(service) != null));
            LinnDS openHome = openHomeRenderer(service);
            service.selectRenderer(openHome, false);
            String first = call(service, openHome, "Insert", "AfterId", "0", "Uri", a, "Metadata", didl("A", a)).toString();
            // Inserting after first gives the order a, b.
            second = call(service, openHome, "Insert", "AfterId", first, "Uri", b, "Metadata", didl("B", b)).toString();
            call(service, openHome, "SetRepeat", "Value", "true");
            call(service, openHome, "SeekId", "Value", second);
            // The engine is destroyed only once its state is on disk, that is, once the file is
            // non-empty and names b.wav, so the restart has that state to load.
            assertTrue(await(() -> saved.length() > 0 && new String(Files.readAllBytes(saved.toPath())).contains("b.wav")));
        } finally {
            engine.destroy();
        }

        // A fresh engine on the same files directory, which must restore the playlist, the current
        // track and repeat.
        ServiceController<AndroidUpnpService> restarted = startWithOpenHomeRenderer();
        AndroidUpnpService again = restarted.get();
        try {
            assertTrue(await(() -> openHomeRenderer(again) != null));
            LinnDS openHome = openHomeRenderer(again);
            // Id returns the current track's id, which must still be the second item's.
            assertEquals(second, call(again, openHome, "Id").toString());
            assertEquals("true", call(again, openHome, "Repeat").toString());
            // Read of id 1 yields a as its first output, so the first inserted track had id 1 and
            // kept it across the restart.
            assertEquals(a, call(again, openHome, "Read", "Id", "1").toString());
        } finally {
            restarted.destroy();
        }
    }
}
