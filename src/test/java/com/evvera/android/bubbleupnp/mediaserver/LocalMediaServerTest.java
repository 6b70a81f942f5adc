/*
 * Runs the local media server against a Robolectric MediaStore and a loopback UPnP stack, with the
 * test acting as a control point. The static helpers turn the asynchronous jUPnP Browse and Search
 * callbacks into blocking calls that return DIDL content or fail. The helper that picks by title
 * looks up one object in that content. The single test chains them: it browses from the root to
 * the music container, searches for the track and fetches a byte range of its resource. It then
 * does the same for a configured folder, and checks the remote-browsing settings by faking a
 * request from another address.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.StringCodec;
import app.upnp.LoopbackUpnp;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Blocks on the future returned by execute until the callback has run; received or failure
     * stores its outcome in an AtomicReference, because the callback need not run on the test
     * thread.
     */
    public static DIDLContent browse(LoopbackUpnp upnp, Service service, String id) throws Exception {
        AtomicReference<DIDLContent> result = new AtomicReference<>();
        AtomicReference<String> failure = new AtomicReference<>();
        upnp.controlPointHost.getControlPoint().execute(new Browse(service, id, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                result.set(didl);
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                failure.set(defaultMsg);
            }
        }).get();
        // The failure text becomes the assertion message, so a failed Browse reports the server's
        // reason while asserting that DIDL content arrived.
        assertNotNull(failure.get(), result.get());
        return result.get();
    }

    /**
     * Searches below root container "0"; a failure raises an AssertionError carrying the server's
     * message, and a missing result fails the check after get.
     */
    public static DIDLContent search(LoopbackUpnp upnp, Service service, String criteria) throws Exception {
        AtomicReference<DIDLContent> result = new AtomicReference<>();
        upnp.controlPointHost.getControlPoint().execute(new Search(service, "0", criteria) {
            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                result.set(didl);
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                throw new AssertionError(defaultMsg);
            }
        }).get();
        assertNotNull(result.get());
        return result.get();
    }

    /**
     * Containers are checked before items, so a container wins over an item of the same title;
     * when nothing matches, the error lists every title seen, each followed by a space.
     */
    public static DIDLObject titled(DIDLContent didl, String title) {
        for (DIDLObject object : didl.getContainers())
            if (title.equals(object.getTitle()))
                return object;
        for (DIDLObject object : didl.getItems())
            if (title.equals(object.getTitle()))
                return object;
        StringBuilder titles = new StringBuilder();
        for (DIDLObject object : didl.getContainers())
            titles.append(object.getTitle()).append(' ');
        for (DIDLObject object : didl.getItems())
            titles.append(object.getTitle()).append(' ');
        throw new AssertionError(title + " not in: " + titles);
    }

    /** Browses a container as a client on another device (203.0.113.5) reaches the content directory. */
    private static String browseFromAnotherDevice(LocalMediaServer server, String id) throws Exception {
        // The connection below reports this as the remote address while the local one is loopback,
        // so the content directory treats the call as coming from another device.
        java.net.InetAddress client = java.net.InetAddress.getByAddress(new byte[]{(byte) 203, 0, 113, 5});
        org.jupnp.model.meta.LocalService<?> service = server.getLocalDevice().findService(new UDAServiceType("ContentDirectory"));
        org.jupnp.model.message.StreamRequestMessage request = new org.jupnp.model.message.StreamRequestMessage(
                org.jupnp.model.message.UpnpRequest.Method.POST, java.net.URI.create("/control"));
        request.getHeaders().add(org.jupnp.model.message.header.UpnpHeader.Type.SOAPACTION,
                new org.jupnp.model.message.header.SoapActionHeader(new org.jupnp.model.types.SoapActionType(service.getServiceType(), "Browse")));
        request.setConnection(new org.jupnp.model.message.Connection() {
            public boolean isOpen() { return true; }
            public java.net.InetAddress getRemoteAddress() { return client; }
            public java.net.InetAddress getLocalAddress() { return java.net.InetAddress.getLoopbackAddress(); }
        });
        // Binds the fake POST request to this thread's action context, so the direct browse call
        // below sees it as the request being handled, without going through the network.
        org.jupnp.protocol.sync.ReceivingActionContext.setRequest(
                new org.jupnp.model.message.control.RemoteActionRequestMessage(request, service), new org.jupnp.model.message.UpnpHeaders());
        try {
            return server.getContentDirectoryService().browse(id, BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null).getResult();
        } finally {
            // Clearing the context in finally keeps later calls on this thread from inheriting the
            // fake client, even when browse throws.
            org.jupnp.protocol.sync.ReceivingActionContext.setRequest(null, null);
        }
    }

    /**
     * Asks for bytes 100 to 199 inclusive, so a correct 206 Partial Content reply carries exactly
     * the 100 bytes of copyOfRange(bytes, 100, 200).
     */
    private static void assertRange(String url, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), in.readAllBytes());
        }
    }

    @Test
    public void browsesTheMediaStoreAndStreamsARange() throws Exception {
        TestMediaStore.install();
        // Byte i holds i mod 256 (index 300 holds 44), so a range served from the wrong offset
        // would not match.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        File song = folder.newFile("song.mp3");
        Files.write(song.toPath(), bytes);
        TestMediaStore.addSong(song);

        // a folder the settings point at, served beside the MediaStore
        File folderSong = new File(folder.newFolder("shared"), "folder song.mp3");
        Files.write(folderSong.toPath(), bytes);
        // Mount point 1 gets the folder's path and the title its container shows, which the later
        // browse finds as "Shared"; commit writes synchronously, so the server sees it when built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("custom_mount_point1", folderSong.getParent()).putString("custom_mount_point1_display_title", "Shared").commit();

        AndroidUpnpService service = Robolectric.buildService(AndroidUpnpService.class).get();
        try (LoopbackUpnp upnp = new LoopbackUpnp()) {
            LocalMediaServer server = new LocalMediaServer(service, upnp.deviceHost, "Test server", R.drawable.ic_launcher,
                    58150, new UDN(UUID.randomUUID()), new StringCodec());
            try {
                RemoteDevice device = upnp.publish(server.getLocalDevice());
                Service cds = device.findService(new UDAServiceType("ContentDirectory"));

                // Walks from the root to the music container and expects an Albums child; both
                // titles are looked up from the app's string resources.
                DIDLObject music = titled(browse(upnp, cds, "0"), service.getString(R.string.music));
                titled(browse(upnp, cds, music.getId()), service.getString(R.string.albums));
                // Finds the MediaStore song by class search rather than browsing, then uses its
                // first resource URL for the range check.
                DIDLObject track = titled(search(upnp, cds, "upnp:class derivedfrom \"object.item.audioItem\""), "Song A");

                assertRange(track.getFirstResource().getValue(), bytes);

                DIDLObject shared = titled(browse(upnp, cds, "0"), "Shared");
                DIDLContent sharedFiles = browse(upnp, cds, shared.getId());
                // Only one file was written into the shared folder, so exactly one item is
                // expected.
                assertEquals(1, sharedFiles.getItems().size());
                assertRange(sharedFiles.getItems().get(0).getFirstResource().getValue(), bytes);

                // another device browses the music only once remote browsing is on
                String refused = browseFromAnotherDevice(server, music.getId());
                // Before the remote browsing preference is set, the reply mentions remote browsing
                // and lists no Albums container.
                assertTrue(refused, refused.contains("Remote browsing") && !refused.contains(service.getString(R.string.albums)));
                android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit()
                        .putBoolean("local_media_server_enable_remote_browsing", true).commit();
                // Once remote browsing is enabled and no allowed-clients list is set, the same
                // client gets the music container's children.
                String allowed = browseFromAnotherDevice(server, music.getId());
                assertTrue(allowed, allowed.contains(service.getString(R.string.albums)));
                // an allowed address that merely starts with the client's is not the client's
                android.preference.PreferenceManager.getDefaultSharedPreferences(service).edit()
                        .putString("allowed_remote_clients", "203.0.113.50").commit();
                String notListed = browseFromAnotherDevice(server, music.getId());
                assertTrue(notListed, notListed.contains(service.getString(R.string.ip_address_not_allowed_to_browse)));
            } finally {
                // Shutting down in finally stops the server even when an assertion fails, before
                // the loopback stack closes.
                server.shutdown();
            }
        }
    }
}
