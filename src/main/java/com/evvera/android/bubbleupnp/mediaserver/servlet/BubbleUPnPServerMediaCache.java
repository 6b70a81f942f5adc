/*
 * Manages the on-disk media cache: album directories under the cache root hold cached files named
 * <md5>.<format> or <md5>_<bitrateKbps>.<format>, plus an optional Folder.jpg cover. Adding a file
 * first evicts the oldest album directories until the cache fits its configured size, saves the
 * cover if one is given and not yet present, then hands the file to the Android media scanner.
 * Removal deletes files and their MediaStore audio rows, cleaning up covers and emptied
 * directories. A .nomedia marker at the cache root, created or deleted by init and enableAddToDb,
 * follows the add-to-database preference. One static MediaScannerConnection is shared, opened
 * lazily and disconnected by shutdown.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.bubbleupnp.RemoteUPnPPrefs;
import com.evvera.android.utils.BaseApplication;
import com.evvera.android.utils.FileUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.DownloadUtils;
import app.permission.PermissionResult;
import app.permission.PermissionRequest;
import app.permission.listener.AcceptedListener;

import org.apache.commons.lang3.StringUtils;

public class BubbleUPnPServerMediaCache {
    static private final Logger log = Logger.getLogger(BubbleUPnPServerMediaCache.class.getName());
    /**
     * Assigned only by connectMediaScanner, which runs only while this is null, so a single
     * connection is ever created; scans run only while it reports connected.
     */
    private static MediaScannerConnection mediaScannerConnection;

    /**
     * Pairs a cached file with the bitrate parsed from its name, which is null when the name
     * carries no "_<bitrate>" part.
     */
    public static class CacheFileInfo {
        private DocumentFile _file;
        private Integer _bitrate;

        public CacheFileInfo(DocumentFile file, Integer bitrate) {
            _file = file;

            _bitrate = bitrate;
        }

        public Integer getBitrate() {
            return _bitrate;
        }

        public DocumentFile getFile() {
            return _file;
        }
    }

    /**
     * The cover is created with this exact casing and found by findFile under it, while listing
     * and removal code compares names case-insensitively.
     */
    private static String FOLDER_JPG = "Folder.jpg";

    /**
     * For example md5 "abc", format "mp3" and bitrate "320" give "abc_320.mp3", and a null bitrate
     * gives "abc.mp3"; getCacheFileInfo parses this naming back.
     */
    public static DocumentFile makeCacheFile(DocumentFile dir, String fileMD5, String format, String bitrateKbps) {
        return FileUtils.findOrCreateFile(dir, bitrateKbps == null ? String.format("%s.%s", fileMD5, format) : String.format("%s_%s.%s", fileMD5, bitrateKbps, format));
    }

    /**
     * Brings the .nomedia marker in line with the add-to-database preference; a SecurityException
     * from storage access is logged rather than thrown.
     */
    public static void init() {
        try {
            if (RemoteUPnPPrefs.isCacheAddToDb(BubbleUpnpApp.getInstance())) {
                deleteNoMediaFile();
            } else {
                createNoMediaFile();
            }
        } catch (SecurityException e) {
            BaseApplication.logError(e);
        }
    }

    /**
     * Lists the album directories directly under the cache root, or returns null when the cache
     * dir is unset or cannot be opened, which callers treat as nothing to do. The list is
     * fixed-size, so callers that remove entries copy it first.
     */
    public static List<DocumentFile> getAllCachedMediaDirs() {
        String cacheDir = BubbleUpnpApp.getMediaCacheDir();
        if (cacheDir == null) return null;
        DocumentFile rootDir = FileUtils.documentFromPath(cacheDir);

        if (rootDir == null) return null;

        return Arrays.asList(FileUtils.listDirectories(rootDir, FileUtils.DIRECTORY_FILTER));
    }

    /**
     * Gathers, in each album directory, the entries accepted by a filter that skips Folder.jpg in
     * any letter case; null from getAllCachedMediaDirs is passed on.
     */
    public static List<DocumentFile> getAllCachedMediaFiles() {
        List<DocumentFile> allCachedMediaDirs = getAllCachedMediaDirs();
        if (allCachedMediaDirs == null) return null;

        List<DocumentFile> allCachedMediaFiles = new ArrayList<DocumentFile>();
        for (DocumentFile dir : allCachedMediaDirs) {
            allCachedMediaFiles.addAll(Arrays.asList(FileUtils.listDirectories(dir, new FileUtils.DirectoryFilter() {
                @Override
                public boolean accept(DocumentFile file) {
                    return !"folder.jpg".equals(file.getName().toLowerCase(Locale.US));
                }
            })));
        }
        return allCachedMediaFiles;
    }

    /**
     * The marker is switched first, then every cached file is added to or removed from the media
     * database; an empty or unavailable cache stops after the marker step.
     */
    public static void enableAddToDb(boolean enable) {
        if (enable) {
            deleteNoMediaFile();
        } else {
            createNoMediaFile();
        }
        List<DocumentFile> allCachedMediaFiles = getAllCachedMediaFiles();
        if (allCachedMediaFiles == null) return;

        if (allCachedMediaFiles.isEmpty()) return;

        // Removing MediaStore rows needs write-storage permission; without it a request is shown
        // over the main activity and, once accepted, enableAddToDb(false) runs again from the
        // start, so the marker step repeats before the removal loop.
        if (!enable && !AppUtils.hasWriteStoragePermission()) {
            PermissionRequest req = AppUtils.createPermissionRequest(MainTabActivity.getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE",
                    BubbleUpnpApp.getInstance().getString(R.string.storage_perm_required_rationale_media_store_filesystem, "WRITE_EXTERNAL_STORAGE")
                    );

            req.addAcceptedListener(new AcceptedListener() {
                @Override
                public void onAccepted(PermissionResult permissionResult) {
                    enableAddToDb(false);
                }
            });

            req.request();
            return;
        }

        for (DocumentFile cachedMediaFile : allCachedMediaFiles) {
            if (enable) {
                addCachedFileToDb(cachedMediaFile);
            } else {
                removeCachedFileFromDb(cachedMediaFile);
            }
        }
    }

    /**
     * Returns false when the cache root is unavailable or the marker cannot be found or created.
     */
    private static boolean createNoMediaFile() {
        // a .nomedia file keeps the cached files out of the media database

        String cacheDir = BubbleUpnpApp.getMediaCacheDir();
        if (cacheDir == null) return false;
        DocumentFile rootDir = FileUtils.documentFromPath(cacheDir);
        if (rootDir == null) return false;

        DocumentFile noMediaFile = FileUtils.findOrCreateFile(rootDir, ".nomedia");

        if (noMediaFile == null || !noMediaFile.exists()) {
            log.warning(String.format("failed to create .nomedia on: %s", rootDir.getUri()));
            return false;
        }
        log.info(String.format("created file: %s", noMediaFile.getUri()));

        return true;
    }

    /**
     * Also returns true when no marker exists, so only a missing cache root or a failed deletion
     * reports false.
     */
    private static boolean deleteNoMediaFile() {
        // without a .nomedia file the cached files may be added to the media database
        String cacheDir = BubbleUpnpApp.getMediaCacheDir();
        if (cacheDir == null) return false;
        DocumentFile rootDir = FileUtils.documentFromPath(cacheDir);
        if (rootDir == null) return false;

        DocumentFile noMediaFile = rootDir.findFile(".nomedia");
        if (noMediaFile == null || !noMediaFile.exists()) {
            return true;
        }

        if (FileUtils.deleteQuietly(noMediaFile)) {
            log.info(String.format("deleted file: %s", noMediaFile.getUri()));
        } else {
            log.warning(String.format("failed to delete: %s", noMediaFile.getUri()));
            return false;
        }

        return true;
    }

    /**
     * The client scans the given file as soon as the connection is up, through addCachedFileToDb,
     * which then sees a connected scanner; each scan's outcome is only logged.
     */
    private static void connectMediaScanner(final DocumentFile mediaFile) {
        mediaScannerConnection = new MediaScannerConnection(BubbleUpnpApp.getInstance(), new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onMediaScannerConnected() {
                addCachedFileToDb(mediaFile);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri == null) {
                    log.warning("failed to scan media file: " + path);
                } else {
                    log.info("scanned media file: " + path);
                }
            }
        });
        mediaScannerConnection.connect();

    }

    /**
     * The field keeps the disconnected instance, so later addCachedFileToDb calls neither
     * reconnect nor scan.
     */
    public static void shutdown() {
        if (mediaScannerConnection != null && mediaScannerConnection.isConnected()) {
            mediaScannerConnection.disconnect();
        }
    }

    /**
     * Eviction runs first and may remove the new file's own album directory, which is why the
     * file's existence is checked after it.
     */
    public static void addCachedFile(DocumentFile mediaFile, URI coverURI) {
        enforceMaxCacheSize();

        if (!mediaFile.exists()) return;

        if (coverURI != null) {
            DocumentFile coverParentDir = mediaFile.getParentFile();
            if (coverParentDir != null) {
                // A cover is downloaded only when the album directory has no Folder.jpg yet; an
                // existing one is kept as is.
                DocumentFile coverFile = coverParentDir.findFile(FOLDER_JPG);
                if (coverFile == null) {
                    coverFile = coverParentDir.createFile(null, FOLDER_JPG);
                    if (coverFile == null) {
                        log.warning(String.format("failed to create file: %s", FOLDER_JPG));
                    } else {

                        String query = coverURI.getQuery();

                        // drop the query when it carries a width parameter
                        if (!StringUtils.isEmpty(new org.jupnp.http.Query(query).get("w"))) {
                            try {
                                coverURI = new URI(
                                        coverURI.getScheme(),
                                        coverURI.getAuthority(),
                                        coverURI.getPath(),
                                        null,
                                        null);
                            } catch (URISyntaxException e) {
                                log.warning("failed to create uri: " + e);
                            }
                        }

                        OutputStream coverOutput = null;
                        try {

                            coverOutput = BubbleUpnpApp.getInstance().getContentResolver().openOutputStream(coverFile.getUri());
                            log.info("downloading cover: " + coverURI);
                            try {
                                // On a download error the partly written cover is deleted, so a
                                // later add sees no Folder.jpg and tries again.
                                DownloadUtils.download(BubbleUpnpApp.getInstance().getImageCache(), coverOutput, coverURI);
                                log.info("saved cover: " + coverFile.getUri());
                            } catch (IOException e) {
                                FileUtils.deleteQuietly(coverFile);
                            }
                        } catch (FileNotFoundException e) {
                            log.warning("failed to open DocumentFile: " + e);
                            FileUtils.deleteQuietly(coverFile);
                        } finally {
                            org.apache.commons.io.IOUtils.closeQuietly(coverOutput);
                        }
                    }
                }
            }
        }

        addCachedFileToDb(mediaFile);
    }

    /**
     * Only files with a local path can be scanned, and only when the add-to-database preference is
     * on. The first call opens the scanner and leaves the scan to its connect callback, and calls
     * made while it is not connected are dropped.
     */
    public static void addCachedFileToDb(DocumentFile mediaFile) {
        File localMediaFile = FileUtils.getLocalFile(mediaFile);
        if (localMediaFile == null) {
            return;
        }

        if (!RemoteUPnPPrefs.isCacheAddToDb(BubbleUpnpApp.getInstance())) return;

        if (mediaScannerConnection == null) {
            connectMediaScanner(mediaFile);
            return;
        }

        if (!mediaScannerConnection.isConnected()) {
            return;
        }

        mediaScannerConnection.scanFile(localMediaFile.getAbsolutePath(), null);
    }

    /**
     * A maximum of 0 disables the limit. Album directories are evicted oldest first by
     * modification time, subtracting each one's size from the total until it fits; a total of 600
     * with a maximum of 500 and oldest directories of 80 and 50 removes both and ends at 470.
     */
    private static void enforceMaxCacheSize() {
        long maxCacheSize = RemoteUPnPPrefs.getMaxCacheSize(BubbleUpnpApp.getInstance());
        if (maxCacheSize == 0) return;

        String cacheDir = BubbleUpnpApp.getMediaCacheDir();
        if (cacheDir == null) return;

        List<DocumentFile> cachedDirs = getAllCachedMediaDirs();
        if (cachedDirs == null) return;
        // Copied because the list from Arrays.asList cannot shrink, and entries are removed from
        // it below.
        cachedDirs = new ArrayList<DocumentFile>(cachedDirs);

        Collections.sort(cachedDirs, FileUtils.MODIFIED_TIME_ORDER);

        DocumentFile cacheParentDir = FileUtils.documentFromPath(cacheDir);

        try {
            long currentDirSize = FileUtils.getDirectorySize(cacheParentDir);

            while (!cachedDirs.isEmpty() && currentDirSize > maxCacheSize) {
                DocumentFile dir = cachedDirs.remove(0);
                currentDirSize -= FileUtils.getDirectorySize(dir);
                removeCachedDir(dir);
            }

        } catch (IllegalArgumentException e) {
            // A sizing failure stops eviction for this call, leaving the cache over its limit.
            log.warning("cannot compute directory size: " + e);
        }
    }

    /**
     * Finds a cached variant of fileMD5 in dir by name prefix and takes the first match in listing
     * order. Returns null when dir is missing, nothing matches or the bitrate suffix is not a
     * number.
     */
    static CacheFileInfo getCacheFileInfo(DocumentFile dir, final String fileMD5) {
        if (!dir.exists()) {
            return null;
        }

        DocumentFile[] files = FileUtils.listFiltered(dir, new FileUtils.NoMediaFilter() {
            @Override
            public boolean accept(DocumentFile dir, String name) {
                return name.startsWith(fileMD5);
            }
        });

        if (files == null || files.length == 0) return null;

        DocumentFile file = files[0];

        Integer bitrate = null;
        String basen = CommonUtils.baseName(file.getName());
        // For example "abc_320.mp3" has base name "abc_320" and gives bitrate 320; "abc.mp3"
        // yields one part and a null bitrate.
        String[] parts = basen.split("_");
        if (parts.length == 2) {
            try {
                bitrate = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                log.warning("invalid bitrate: " + parts[1]);
                return null;
            }
        }

        return new CacheFileInfo(file, bitrate);
    }


    /**
     * The parent is captured before the file goes away, and the database row is removed before the
     * file is deleted; if deletion fails nothing else changes. Afterwards the album directory is
     * removed once it holds nothing but a Folder.jpg cover.
     */
    public static void removeCachedFile(DocumentFile file) {

        DocumentFile parentDir = file.getParentFile();

        removeCachedFileFromDb(file);

        if (file.delete()) {
            log.info("deleted cached file: " + file);
        } else {
            log.info("could not delete cached file: " + file);
            return;
        }

        if (parentDir == null) return;

        DocumentFile[] parentFiles = parentDir.listFiles();
        if (parentFiles == null) return;

        // Other entries remain in the album, so the directory and its cover stay.
        if (parentFiles.length > 1) {
            return;
        }

        if (parentFiles.length == 1 && "folder.jpg".equals(parentFiles[0].getName().toLowerCase(Locale.US))) {
            if (!parentFiles[0].delete()) {
                log.warning("could not delete cover file: " + parentFiles[0]);
                return;
            }
            log.info("deleted cover file: " + parentFiles[0]);
        }

        // Listed again so the directory is deleted only when nothing at all is left in it.
        parentFiles = parentDir.listFiles();
        if (parentFiles == null) return;

        if (parentFiles.length == 0) {
            if (FileUtils.deleteQuietly(parentDir)) {
                log.info("deleted empty directory: " + parentDir);
            } else {
                log.warning(String.format("could not delete directory '%s'", parentDir));
            }
        }
    }

    /**
     * Drops the database row of every entry except the cover, then deletes the whole directory; a
     * failed deletion is only logged.
     */
    public static void removeCachedDir(DocumentFile dir) {
        for (DocumentFile file : dir.listFiles()) {
            if ("folder.jpg".equals(file.getName().toLowerCase(Locale.ROOT)))
                continue;

            removeCachedFileFromDb(file);
        }

        if (FileUtils.deleteQuietly(dir)) {
            log.info("deleted directory: " + dir);
        } else {
            log.warning(String.format("could not delete directory '%s'", dir));
        }
    }

    /**
     * Deletes MediaStore audio rows whose data column equals the file's absolute path, escaped as
     * an SQL string literal; files without a local path are skipped, and a SecurityException is
     * logged.
     */
    public static void removeCachedFileFromDb(DocumentFile file) {
        File localFile = FileUtils.getLocalFile(file);
        if (localFile == null) {
            return;
        }

        try {
            int nbDeleted = BubbleUpnpApp.getInstance().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.format("%s=%s", MediaStore.Audio.Media.DATA, DatabaseUtils.sqlEscapeString(localFile.getAbsolutePath())), null);

            if (nbDeleted < 0) {
                log.warning(String.format("could not delete '%s' from database", localFile));
            } else {
                log.info(String.format("deleted '%s' from database", localFile));
            }
        } catch (SecurityException se) {
            log.warning(String.format("could not delete '%s' from database: %s", localFile, se));
        }
    }


    /**
     * Maps an album key to a directory name by truncating it to 160 characters and sanitizing it;
     * with create false it only looks for an existing directory. After creation the directory is
     * still fetched through findFile, so both modes return the same kind of lookup result, and
     * every failure logs its reason and returns null.
     */
    public static DocumentFile getFileAlbumDir(String albumKey, boolean create) {
        String dirName;
        try {
            dirName = CommonUtils.sanitizeFileName(CommonUtils.truncate(albumKey, 160));
        } catch (Exception e) {
            log.warning("cannot make album dir: " + e);
            return null;
        }

        String mediaCacheDir = BubbleUpnpApp.getMediaCacheDir();
        if (mediaCacheDir == null) {
            log.warning("media cache is null");
            return null;
        }

        DocumentFile mediaCacheFile = FileUtils.documentFromPath(mediaCacheDir);
        if (mediaCacheFile == null) {
            log.warning("failed to create DocumentFile for " + mediaCacheDir);
            return null;
        }

        if (create && FileUtils.findOrCreateChild(mediaCacheFile, dirName) == null) {
            log.warning(String.format("failed to create dir '%s' in parent '%s'", dirName, mediaCacheFile.getUri()));
            return null;
        }

        DocumentFile albumDir = mediaCacheFile.findFile(dirName);
        if (albumDir == null) {
            log.warning("failed to find dir " + dirName);
            return null;
        }
        return albumDir;
    }

    /**
     * For example album artist "A" and album "B" give "A - B"; a null field is formatted as
     * "null".
     */
    public static String makeAlbumKey(DIDLItem item) {
        return String.format("%s - %s", item.getAlbumArtist(), item.getAlbum());
    }

    /**
     * Looks for the cover without creating the album directory and returns what getLocalFile gives
     * for the Folder.jpg lookup, or null when the directory is missing or storage access is
     * refused.
     */
    public static File getCachedCoverFileIfExists(DIDLItem item) {
        try {
            DocumentFile dir = getFileAlbumDir(makeAlbumKey(item), false);

            if (dir == null) return null;

            DocumentFile coverF = dir.findFile(FOLDER_JPG);
            return FileUtils.getLocalFile(coverF);
        } catch (SecurityException e) {
            // no permission to access the cache storage
            return null;
        }
    }
}
