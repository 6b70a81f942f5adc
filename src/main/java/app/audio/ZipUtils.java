/*
 * Writes a ZIP archive to the caller's stream, one entry per input stream, each copied in 1 KB
 * chunks. zipFiles opens a FileInputStream for each file, names entries after the files unless
 * names are given, and passes them to zipStreams. zipStreams pairs streams and names by index and
 * closes the ZipOutputStream at the end, which also closes the caller's stream.
 */
package app.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    private static final Logger LOGGER = Logger.getLogger(ZipUtils.class.getName());

    /**
     * The copy stops at the first read that returns 0 or -1. The input is closed afterwards, so
     * each stream is consumed by this call.
     */
    protected static void addEntry(String name, ZipOutputStream zipout, InputStream in) throws IOException {
        byte[] tmp = new byte[1024];
        ZipEntry ze = new ZipEntry(name);
        zipout.putNextEntry(ze);
        int size;
        while ((size = in.read(tmp)) > 0) {
            zipout.write(tmp, 0, size);
        }
        zipout.closeEntry();
        org.apache.commons.io.IOUtils.closeQuietly(in);
        LOGGER.info("added to zip: " + name);
    }

    public static void zipFiles(OutputStream out, List<File> files, List<String> names) throws IOException {
        List<InputStream> streams = new ArrayList<InputStream>();
        // When names is null a fresh list is built. Given names must hold at least as many items
        // as files, because zipStreams looks them up by stream index.
        if (names == null) {
            names = new ArrayList<String>();
            for (File file : files) {
                streams.add(new FileInputStream(file));
                names.add(file.getName());
            }
        } else {
            for (File file : files) {
                streams.add(new FileInputStream(file));
            }
        }
        zipStreams(out, streams, names);
    }

    public static void zipStreams(OutputStream out, List<InputStream> streams, List<String> names) throws IOException {
        ZipOutputStream zipout = new ZipOutputStream(out);
        for (int i = 0; i < streams.size(); i++) {
            String name = names.get(i);
            InputStream in = streams.get(i);
            addEntry(name, zipout, in);
        }
        zipout.close();
    }
}
