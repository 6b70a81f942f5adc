/*
 * Exposes the app's private storage, through the Context, as a FileContainer keyed by a bare file
 * name. Reads, writes and deletes all go through the Context's private-file calls on the path
 * handed to the constructor.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;

import com.evvera.upnp.utils.didl.FileContainer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public class ContextFileStorage extends FileContainer {

    static private final Logger logger = Logger.getLogger(ContextFileStorage.class.getName());
    private Context context;

    public ContextFileStorage(Context context, String path) {
        super(path);
        this.context = context;
    }

    @Override
    public void delete2() {
        // deleteFile also returns false when no such file exists, so a missing file is only logged
        // as a warning and nothing is thrown.
        if (context.deleteFile(path)) {
            logger.info("deleted " + path);
        } else {
            logger.warning("could not delete " + path);
        }
    }

    @Override
    public InputStream savePlaylist() throws Exception {
        return context.openFileInput(path);
    }

    @Override
    public OutputStream openOutput() throws Exception {
        // MODE_PRIVATE without MODE_APPEND truncates an existing file of the same name, so each
        // write replaces the whole content.
        return context.openFileOutput(path, Context.MODE_PRIVATE);
    }
}
