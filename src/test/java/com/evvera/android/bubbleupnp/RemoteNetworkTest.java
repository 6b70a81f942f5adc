/*
 * A RemoteMediaServer on loopback serves one random 150000-byte file as "Remote song". A saved
 * RemoteServer entry points at it, and the preferences name a temporary cache folder and a bitrate
 * of 192. The engine service is then created, and the test polls it for a media server whose
 * device is a ProxyLocalDevice, browses that server's root and builds a play URL for the first
 * item. The track is read twice through that URL, and the request log of the remote server shows
 * that the second read never reached it.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerProxyServlet;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.bridge.link.proxy.ProxyLocalDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import servicestandin.RemoteMediaServer;

/**
 * Internet access: the engine links the saved remote server at its start; its media server is browsed
 * through the link, and a track played from it is proxied at the bitrate chosen and cached in the cache folder chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNetworkTest {

    /**
     * Holds the source file and the cache folder; JUnit deletes both after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linksTheSavedServerAtStartBrowsesItsMediaServerAndCachesAPlayedTrack() throws Exception {
        RemoteMediaServer remote = new RemoteMediaServer("me", "pw", 0);
        String url = remote.start();
        File song = folder.newFile("song.mp3");
        byte[] bytes = new byte[150000];
        // Seed 1 makes the content the same on every run; the whole array is compared with each
        // read.
        new Random(1).nextBytes(bytes);
        Files.write(song.toPath(), bytes);
        remote.tracks.put("Remote song", remote.serveAudio("song.mp3", song));
        // Binding to port 0 lets the OS pick a free port; the socket is closed at once and only
        // its number is passed on through the system property.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("local.mediaserver.port", String.valueOf(s.getLocalPort()));
        }
        // Grants the storage permission and reports external storage as mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Values are written as strings, as list preferences store them; the bitrate of 192 shows
        // up again as the suffix of the play URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remote_upnp_cache_network_type", "3").putString("remote_upnp_cache_folder", folder.newFolder("cache").getPath())
                .putString("remote_upnp_max_bitrate_mobile", "192").putString("remote_upnp_max_bitrate_wifi_eth", "192").commit();
        // The name "Home" is what the connected toast has to contain below.
        RemoteServer saved = new RemoteServer(0, "Home", url, "me", null, 3, false);
        saved.setPassword("pw");
        saved.save(RuntimeEnvironment.getApplication());
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        try {
            AndroidUpnpService service = controller.get();
            MediaServer server = null;
            // Up to 30 s, idling the main looper and sleeping 50 ms between rounds, until some
            // media server's device is a ProxyLocalDevice; if several match, the last one found
            // wins.
            for (long end = System.currentTimeMillis() + 30000; server == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (MediaServer s : service.getMediaServers().values())
                    if (s.getDevice() instanceof ProxyLocalDevice)
                        server = s;
            }
            assertNotNull(server);
            // The link's endpoint carries the service's first playlist item as its attachment.
            assertEquals(service.getPlaylistItems()[0], ((ProxyLocalDevice) server.getDevice()).getIdentity().getEndpoint().getAttachment());
            assertEquals(RuntimeEnvironment.getApplication().getString(com.real1.bebin2tv.R.string.connected_to_remote_upnp_network, "Home"),
                    ShadowToast.getTextOfLatestToast());

            DIDLContainer root = new DIDLContainer("0");
            // Fills root's children in place; the first item must be the one track the remote
            // server holds.
            server.browseContainer(root, true, null, 0);
            DIDLItem item = root.getChildren().getItems().get(0);
            assertEquals("Remote song", item.getTitle());

            // played, the track goes through the remote-server proxy, which keeps it in the media cache
            String playUrl = service.getPlayUrl(null, item);
            assertTrue(playUrl, playUrl.contains(BubbleUPnPServerProxyServlet.CONTEXT_PATH + "/"));
            // at the bitrate the settings allow this device
            assertTrue(playUrl, playUrl.endsWith("&bitrate=192"));
            // Reads the whole body through the proxy; an equal array proves the bytes arrive
            // unchanged.
            assertArrayEquals(bytes, IOUtils.toByteArray(new URL(playUrl)));
            List<DocumentFile> cached = BubbleUPnPServerMediaCache.getAllCachedMediaFiles();
            // The cached copy may still be short when the read returns, so this polls for up to 5
            // s until the first cached file has all 150000 bytes.
            for (long end = System.currentTimeMillis() + 5000; (cached.isEmpty() || cached.get(0).length() < bytes.length)
                    && System.currentTimeMillis() < end; Thread.sleep(50))
                cached = BubbleUPnPServerMediaCache.getAllCachedMediaFiles();
            assertEquals(bytes.length, cached.get(0).length());
            // in the cache folder the settings chose
            assertTrue(cached.get(0).getUri().getPath(), cached.get(0).getUri().getPath().startsWith(new File(folder.getRoot(), "cache").getPath()));
            // The remote request count is the same before and after a second full read, so the
            // second read came from the cache.
            int fetched = remote.requests.size();
            assertArrayEquals(bytes, IOUtils.toByteArray(new URL(playUrl)));
            assertEquals(fetched, remote.requests.size());
        } finally {
            // Runs even when an assertion fails, freeing the engine's port, the remote server and
            // the property.
            controller.destroy();
            remote.stop();
            System.clearProperty("local.mediaserver.port");
        }
    }
}
