package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.bridge.link.proxy.ProxyLocalDevice;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import servicestandin.RemoteMediaServer;

/** Internet access: the engine links the saved remote server at its start, and its media server is browsed through the link. */
@RunWith(RobolectricTestRunner.class)
public class RemoteNetworkTest {

    @Test
    public void linksTheSavedServerAtStartAndBrowsesItsMediaServer() throws Exception {
        RemoteMediaServer remote = new RemoteMediaServer("me", "pw", 0);
        String url = remote.start();
        remote.tracks.put("Remote song", "http://127.0.0.1:9/song.mp3");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        RemoteServer saved = new RemoteServer(0, "Home", url, "me", null, 3, false);
        saved.setPassword("pw");
        saved.save(RuntimeEnvironment.getApplication());
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        try {
            AndroidUpnpService service = controller.get();
            MediaServer server = null;
            for (long end = System.currentTimeMillis() + 10000; server == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (MediaServer s : service.getMediaServers().values())
                    if (s.getDevice() instanceof ProxyLocalDevice)
                        server = s;
            }
            assertNotNull(server);
            assertEquals(service.getPlaylistItems()[0], ((ProxyLocalDevice) server.getDevice()).getIdentity().getEndpoint().getAttachment());
            assertEquals(RuntimeEnvironment.getApplication().getString(com.real1.bebin2tv.R.string.connected_to_remote_upnp_network, "Home"),
                    ShadowToast.getTextOfLatestToast());

            DIDLContainer root = new DIDLContainer("0");
            server.browseContainer(root, true, null, 0);
            assertEquals("Remote song", root.getChildren().getItems().get(0).getTitle());
        } finally {
            controller.destroy();
            remote.stop();
        }
    }
}
