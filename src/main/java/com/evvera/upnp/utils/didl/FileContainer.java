/*
 * Abstract container that keeps its children as DIDL-Lite text in streams that subclasses supply.
 * load reads all text from the stream returned by savePlaylist, parses it with DIDLLite.create and
 * stores the result as the children. save serializes those children and writes them as UTF-8 bytes
 * to the stream from openOutput. A missing file is logged and yields an empty container rather
 * than an error, and path is used in log messages and returned by loadPlaylist.
 */
package com.evvera.upnp.utils.didl;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.logging.Logger;

import app.audio.CommonUtils;

public abstract class FileContainer extends VirtualContainer {
	
	private final static Logger log = Logger.getLogger(FileContainer.class.getName());

    protected String path;

    public FileContainer(String title) {
        super(title);
        setSorted(true);
    }
	
	abstract public void delete2();
	
	public String loadPlaylist() {
		return path;
	}
	
	abstract public InputStream savePlaylist() throws Exception;
	abstract public OutputStream openOutput() throws Exception;
	
	public void load() throws Exception {
		// The flag is set before loadContent runs, so it stays true even when loading throws and
		// _children keeps its previous value.
		_isLoaded = true;
		_children = loadContent();
	}

    protected DIDLLite loadContent() throws Exception {
        DIDLLite contents;
        try {
            // Wall-clock milliseconds are taken before and after parsing only to report the load
            // time in the log line.
            long t = Calendar.getInstance().getTimeInMillis();
            String data = CommonUtils.readStreamAsText(savePlaylist());
            contents = DIDLLite.create(data);
            t = Calendar.getInstance().getTimeInMillis() - t;
            log.info("loaded file "+path+" ok: "+contents.getCount()+" items, "+t+" ms");
        } catch (FileNotFoundException ex) {
            log.info(path+": FileNotFound: not an error: empty container");
            contents = new DIDLLite();
        }
        return contents;
    }
	
	public void save() throws Exception {
		// _children must be non-null here; load is the path shown that sets it.
		String data = _children.serialize(4, true, null);
        // The 8*1024 = 8192-byte buffer batches the single write before it reaches the subclass
        // stream.
        OutputStream stream = new BufferedOutputStream(openOutput(), 8*1024);
        try {
            // UTF-8, as loadContent reads it.
            stream.write(data.getBytes("UTF-8"));
        } finally {
            // Closing in finally also flushes the buffer, whether or not the write succeeded.
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }

        log.info("saved file "+path+" ok: "+_children.getCount()+" items");		
	}

    public void setPath2(String path) {
        this.path = path;
    }

}
