/*
 * Unpacks a zip archive in the background: doInBackground takes the archive and the destination
 * directory, in that order, and passes each entry to extractEntry, returning TRUE only if all of
 * them succeed. Directory entries only create directories; file entries must resolve inside the
 * destination, get their parent directories made, and are then streamed to disk. An IOException or
 * SecurityException stops the loop, shows a toast naming the archive and the error, and returns
 * FALSE, leaving already extracted files in place.
 */
package com.evvera.android.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractTask extends AsyncTask<File, Object, Boolean> {

    final private static Logger logger = Logger.getLogger(ZipExtractTask.class.getName());

    private void ensureDir(File f)
            throws IOException {
        // An existing path passes even if it is a file; a failed mkdirs throws, which ends the
        // whole extraction.
        if (!f.exists()) {
            logger.info("Creating dir " + f.getName());
            if (!f.mkdirs()) {
                throw new IOException("Can not create dir " + f);
            }
        }
    }

    private void extractEntry(ZipFile zip, ZipEntry entry, File installPath) throws IOException, SecurityException {
        if (entry.isDirectory()) {
            ensureDir(new File(installPath, entry.getName()));
            return;
        }

        File destinationFile = new File(installPath, entry.getName());
        String canonicalPath = destinationFile.getCanonicalPath();
        // the entry must resolve to a path inside the install dir
        if (!canonicalPath.startsWith(installPath.getCanonicalPath() + File.separator)) {
            throw new SecurityException("bad path: " + canonicalPath);
        }

        if (!destinationFile.getParentFile().exists()) {
            ensureDir(destinationFile.getParentFile());
        }
        logger.info("Extracting: " + entry);

        BufferedInputStream is = new BufferedInputStream(zip
            .getInputStream(entry));
        BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(
            destinationFile));
        // The finally closes both streams even when the copy throws, and the copy's exception
        // still propagates to doInBackground.
        try {
            org.apache.commons.io.IOUtils.copy(is, dest);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(dest);
            org.apache.commons.io.IOUtils.closeQuietly(is);
        }
    }

    @Override
    protected Boolean doInBackground(File... args) {
        // Callers must pass at least two files, the archive first and the destination second.
        File srcFile = args[0];
        File installPath = args[1];

        ZipFile zip = null;

        try {
            zip = new ZipFile(srcFile);

            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                extractEntry(zip, enumeration.nextElement(), installPath);
            }

            return Boolean.TRUE;

        } catch (IOException | SecurityException e) {
            String message = String.format("Error while extracting file %s: %s", srcFile, e);
            BaseApplication.getInstance().showToast(message);
        } finally {
            // zip is still null if opening the archive failed, so only an opened archive is
            // closed.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        return Boolean.FALSE;
    }
}
