/*
 * Publishes an in-process ContentDirectory, Library, over LoopbackUpnp and drives the app's
 * MediaServer client against it. The test browses the root across several small pages, checks the
 * search capabilities, then shuffles the library by track and by album. Each shuffle must hand out
 * all five tracks once and then NullItem.
 */
package com.evvera.upnp.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.upnp.LoopbackUpnp;

import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.item.MusicTrack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A library reached over loopback HTTP: browsed page by page, and shuffled (library shuffle). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaServerTest {

    /** Five tracks in the root folder (and in the one album a search for albums finds), handed out at most two per request. */
    public static class Library extends AbstractContentDirectoryService {
        public Library() {
            // Search capabilities are upnp:class and dc:title, which hasSearchCapabilities checks
            // below; dc:title is the only sort capability.
            super(Arrays.asList("upnp:class", "dc:title"), Arrays.asList("dc:title"));
        }

        /**
         * Serves at most two items per request, and a max of 0 also means two: first 4 with max 0
         * gives end = min(5, 6) = 5, so only t4 is returned.
         */
        BrowseResult page(long first, long max) throws Exception {
            DIDLContent didl = new DIDLContent();
            long end = Math.min(5, first + Math.min(max == 0 ? 2 : max, 2));
            for (long i = first; i < end; i++)
                didl.addItem(new MusicTrack("t" + i, "0", "track " + i, "artist", "album", "artist",
                        new org.jupnp.support.model.Res(new org.jupnp.support.model.ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L, "http://127.0.0.1:9/t" + i + ".mp3")));
            // The returned count is the number served on this page, and the total is always 5, so
            // the client must keep requesting until it has all five.
            return new BrowseResult(new DIDLParser().generate(didl), end - first, 5);
        }

        @Override
        public BrowseResult browse(String objectID, BrowseFlag flag, String filter, long first, long max, SortCriterion[] order) {
            try {
                return page(first, max);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BrowseResult search(String containerId, String criteria, String filter, long first, long max, SortCriterion[] order) {
            // Any criteria naming musicAlbum returns one album with five children; every other
            // search falls back to paged browsing of the root.
            if (criteria.contains("musicAlbum"))
                try {
                    return new BrowseResult(new DIDLParser().generate(new DIDLContent().addContainer(new MusicAlbum("a", "0", "album", "artist", 5))), 1, 1);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            return browse(containerId, BrowseFlag.DIRECT_CHILDREN, filter, first, max, order);
        }
    }

    /**
     * A new loopback network for each test, closed after it by shutDown.
     */
    private final LoopbackUpnp upnp = new LoopbackUpnp();

    @After
    public void shutDown() {
        upnp.close();
    }

    @Test
    public void browsesEveryPageAndShufflesEachTrackOnce() throws Exception {
        // Builds the UPnP service description from Library's inherited ContentDirectory
        // annotations, and the manager creates Library instances to answer calls.
        LocalService<Library> service = new AnnotationLocalServiceBinder().read(Library.class);
        service.setManager(new DefaultServiceManager<>(service, Library.class));
        MediaServer server = new MediaServer(upnp.controlPointHost.getControlPoint(),
                upnp.publish(new LocalDevice(new DeviceIdentity(UDN.valueOf("loopback-library")),
                        new UDADeviceType("MediaServer", 1), new DeviceDetails("Loopback library"), service)));

        DIDLContainer root = new DIDLContainer("0");
        server.browseContainer(root, true, null, 0);
        // The five items arrive over three requests of 2, 2 and 1, and the container is then
        // marked loaded.
        assertEquals(5, root.getChildren().getItems().size());
        assertTrue(root.isLoaded());
        assertTrue(server.hasSearchCapabilities(Arrays.asList("upnp:class", "dc:title")));

        // In mode 0, five calls to nextItem must give five different titles, and a sixth must give
        // NullItem.
        assertTrue(server.shuffleLibrary(5000, 0));
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 5; i++)
            titles.add(server.nextItem(5000).getTitle());
        assertEquals(5, titles.size());
        assertSame(DIDLItem.NullItem, server.nextItem(5000));

        // album shuffle: the last album's tracks are all served before the end
        assertTrue(server.shuffleLibrary(5000, 1));
        titles.clear();
        for (int i = 0; i < 5; i++)
            titles.add(server.nextItem(5000).getTitle());
        assertEquals(5, titles.size());
        assertSame(DIDLItem.NullItem, server.nextItem(5000));
    }
}
