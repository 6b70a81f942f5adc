/*
 * A playlist container backed by a Linn playlist file, whose absolute path is both its id and its
 * storage path. loadChildren reads the file through loadPlaylist and passes the items either to
 * its own children or to a browse listener. savePlaylist writes the current child items back to
 * that path. When a Registry is given, each loaded item's IP address is rewritten through it.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.upnp.mediaserver.MediaServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import org.jupnp.registry.Registry;

public class FilePlaylistContainer extends VirtualContainer {
    private static final Logger logger = Logger.getLogger(FilePlaylistContainer.class.getName());

    public FilePlaylistContainer(File file, Registry ipReplacer) {
        super(file.getAbsolutePath());

        setPath(file.getAbsolutePath());
        setTitle(CommonUtils.baseName(file.getName()));
        setUpnpClassId(CONTAINER_PLAYLIST);
        setSorted(false);
        setEditable(true);
        setDynamic(true);
        this.ipReplacer = ipReplacer;
    }

    /**
     * Removes only the file; the children stay in memory, and a failure is logged, not thrown.
     */
    public void delete2() {
        if(new File(path).delete()) {
            logger.info("deleted " + path);
        } else {
            logger.warning("could not delete " + path);
        }
    }

    /**
     * A missing file yields an empty DIDLLite rather than an error; other read or parse exceptions
     * propagate.
     */
    protected DIDLLite loadPlaylist() throws Exception {
        DIDLLite lite;

        try {
            LinnPlaylist playlist = new LinnPlaylist(new FileInputStream(path));
            lite = new DIDLLite();

            if(ipReplacer != null) {
                for(DIDLItem item : playlist.getItems()) {
                    item.replaceIpAddress(ipReplacer);
                }
            }

            lite.addAll(playlist.getItems());

            logger.info("loaded file " + path + " ok: " + lite.getCount() + " items");
        } catch (FileNotFoundException e) {
            logger.info(path + ": FileNotFound: not an error: empty container");
            lite = new DIDLLite();
        }
        return lite;
    }

    @Override
    public boolean isPlayable() { return true; }

    @Override
    public void loadChildren(MediaServer.BrowseListener browseListener) throws Exception {
        DIDLLite items = loadPlaylist();
        if(browseListener == null) {
            addChildren(items);
        } else {
            browseListener.onBrowseProgress(this, items.getCount(), items.getCount(), items, null);
        }
        setLoaded(true);
    }

    public void savePlaylist() throws Exception {
        LinnPlaylist playlist = new LinnPlaylist(_children.getItems());
        CommonUtils.writeTextToPath(path, playlist.serialize());
        logger.info("saved file " + path + " ok: " + _children.getCount() + " items");
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected Registry ipReplacer;
    protected String path;
}
