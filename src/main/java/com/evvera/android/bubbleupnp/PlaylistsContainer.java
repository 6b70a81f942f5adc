/*
 * Virtual container named Playlists, set up as sorted, editable and dynamic. Its children are one
 * FilePlaylistContainer per file in the default playlist directory, each sharing the registry
 * passed in. loadChildren either fills the container itself or hands the batch to a browse
 * listener.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.FilePlaylistContainer;
import com.evvera.upnp.utils.didl.VirtualContainer;

import java.io.File;
import java.util.logging.Logger;

public class PlaylistsContainer extends VirtualContainer {
    private static final Logger logger2 = Logger.getLogger(PlaylistsContainer.class.getName());
    org.jupnp.registry.Registry registry;

    public PlaylistsContainer(org.jupnp.registry.Registry registry) {
        super("Playlists");
        setSorted(true);
        setEditable(true);
        setDynamic(true);
        this.registry = registry;
        if (this.registry == null) {
            logger2.warning("DIDLPlaylistDirectoryContainer registry is null ");
        }
    }

    @Override
    public void loadChildren(MediaServer.BrowseListener listener) throws Exception {
        File[] files = PlaylistUtils.getDefaultPlaylistFiles();
        // A null file array is reported as an inaccessible playlist directory, and no children are
        // loaded.
        if (files == null) {
            throw new Exception("Playlist directory is not accessible (SD card not mounted ?)");
        }
        DIDLLite didl = new DIDLLite();
        for (File file : files) {
            didl.addObject(new FilePlaylistContainer(file, this.registry));
        }
        // Without a listener the previous children are replaced directly; with one, the whole list
        // is delivered as a single complete batch (progress equals total) and only the loaded flag
        // is set here.
        if (listener == null) {
            clear();
            addChildren(didl);
            setLoaded(true);
            return;
        }
        listener.onBrowseProgress(this, didl.getCount(), didl.getCount(), didl, null);
        setLoaded(true);
    }
}
