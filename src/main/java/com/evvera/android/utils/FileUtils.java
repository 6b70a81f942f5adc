/*
 * Helpers for Storage Access Framework DocumentFile trees and plain files: deleting, sizing,
 * copying, finding parents and mapping external-storage content URIs to local File paths. Deletion
 * recurses through deleteEntry, deleteRecursively and deleteContents, and sizing through getSize
 * and getDirectorySize; checkMediaSourceDirectory is the shared guard that skips missing or
 * non-directory inputs. Path strings become DocumentFiles through toFile, which yields a File only
 * for file: URIs or bare absolute paths, and otherwise through the single-document or tree
 * factories. touch chains getLocalFile, getParent and copyFile to force a new modification time
 * when direct file access is unavailable. Several methods reach the application context through
 * BaseApplication.getInstance().
 */
package com.evvera.android.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import app.audio.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

public class FileUtils {
    static private final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());

    /**
     * Base type for directory predicates; the usable instance, DIRECTORY_FILTER, overrides accept.
     */
    public static class DirectoryFilter {
        public boolean accept(androidx.documentfile.provider.DocumentFile f) {
            throw new NullPointerException();
        }
    }

    public static class NoMediaFilter {
        public boolean accept(androidx.documentfile.provider.DocumentFile dir, String name) {
            throw new NullPointerException();
        }
    }

    /**
     * Accepts only entries that are directories; listDirectories takes it as its filter.
     */
    public static DirectoryFilter DIRECTORY_FILTER = new DirectoryFilter() {
        @Override
        public boolean accept(androidx.documentfile.provider.DocumentFile f) {
            return f.isDirectory();
        }
    };

    /**
     * Rejects only entries named exactly ".nomedia". The dir argument is ignored, which is why
     * listFiltered can pass null for it.
     */
    public static NoMediaFilter NO_MEDIA_FILTER = new NoMediaFilter() {
        @Override
        public boolean accept(androidx.documentfile.provider.DocumentFile dir, String name) {
            return !".nomedia".equals(name);
        }
    };

    /**
     * Provider authorities that isMediaUri treats as media content.
     */
    public static final List<String> MEDIA_AUTHORITIES = Arrays.asList("com.android.providers.media.documents", "media");

    /**
     * Shared guard for deleteContents and getDirectorySize. It returns false after a warning for
     * an entry that is missing or is not a directory, so those callers quietly do nothing.
     */
    private static boolean checkMediaSourceDirectory(androidx.documentfile.provider.DocumentFile dir) {
        if (!dir.exists()) {
            LOGGER.warning(dir + " does not exist");
            return false;
        }
        if (!dir.isDirectory()) {
            LOGGER.warning(dir + " is not a directory");
            return false;
        }
        return true;
    }

    /**
     * Orders by lastModified ascending, oldest first; equal times compare as 0.
     */
    private static class ModifiedTimeComparator implements Comparator<androidx.documentfile.provider.DocumentFile> {
        @Override
        public int compare(androidx.documentfile.provider.DocumentFile lhs, androidx.documentfile.provider.DocumentFile rhs) {
            if (lhs.lastModified() < rhs.lastModified()) {
                return -1;
            } else return (lhs.lastModified() > rhs.lastModified()) ? 1 : 0;
        }
    }

    public static Comparator<androidx.documentfile.provider.DocumentFile> MODIFIED_TIME_ORDER = new ModifiedTimeComparator();

    /**
     * Deletes every child but not dir itself. A missing or non-directory dir is a silent no-op,
     * while a null listing throws. A failing child does not stop the loop: the remaining children
     * are still tried, and the last IOException caught is rethrown at the end.
     */
    public static void deleteContents(androidx.documentfile.provider.DocumentFile dir) throws IOException {
        if (!checkMediaSourceDirectory(dir)) return;

        androidx.documentfile.provider.DocumentFile[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Failed to list contents of " + dir);
        }
        IOException exception = null;
        for (androidx.documentfile.provider.DocumentFile file : files) {
            try {
                deleteEntry(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Returns without error when dir is already gone. The contents go first so the directory is
     * empty by the time its own delete is attempted; a false result from that delete becomes an
     * IOException.
     */
    public static void deleteRecursively(androidx.documentfile.provider.DocumentFile dir) throws IOException {
        if(!dir.exists()) {
            return;
        }
        deleteContents(dir);
        if (!dir.delete()) {
            throw new IOException("Unable to delete directory " + dir + ".");
        }
    }

    /**
     * Directories recurse through deleteRecursively, which calls deleteContents and so comes back
     * here for each child.
     */
    public static void deleteEntry(androidx.documentfile.provider.DocumentFile f) throws IOException {
        if (f.isDirectory()) {
            deleteRecursively(f);
        } else {
            // Existence is read before delete so that a failed delete can be reported two ways:
            // FileNotFoundException for an entry that was already absent, or a plain IOException
            // for one that could not be removed.
            boolean exists = f.exists();
            if (!f.delete()) {
                if (!exists) {
                    throw new FileNotFoundException("File does not exist: " + f);
                }
                throw new IOException("Unable to delete file: " + f);
            }
        }
    }

    /**
     * Best-effort delete that never throws. Null gives false, errors while emptying a directory
     * are ignored, and the result is whatever the final delete returns.
     */
    public static boolean deleteQuietly(androidx.documentfile.provider.DocumentFile file) {
        if (file == null) {
            return false;
        }

        try {
            if (file.isDirectory()) {
                deleteContents(file);
            }
        } catch (Exception ignored) {
        }

        try {
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns an existing child with that name whatever its kind, so an existing plain file comes
     * back as is. A directory is created only when no such child exists, and the result is null if
     * that creation fails.
     */
    public static androidx.documentfile.provider.DocumentFile findOrCreateChild(androidx.documentfile.provider.DocumentFile parent, String name) {
        androidx.documentfile.provider.DocumentFile child = parent.findFile(name);
        if (child != null) return child;

        child = parent.createDirectory(name);
        return child;
    }

    public static androidx.documentfile.provider.DocumentFile findOrCreateFile(androidx.documentfile.provider.DocumentFile parent, String fileName) {
        androidx.documentfile.provider.DocumentFile result = parent.findFile(fileName);
        // When creation fails, the warning is logged and null is returned to the caller.
        if (result == null) {
            result = parent.createFile(null, fileName);
            if (result == null) {
                LOGGER.warning(String.format("failed to create file '%s' in parent '%s'", fileName,
                        parent.getUri()));
            }
        }

        return result;
    }

    /**
     * Maps a URI to a local File. file: URIs and bare absolute paths map directly.
     * External-storage document URIs become a path under the primary storage root or under the
     * external SD card path. Anything else gives null.
     */
    static public File toLocalFile(Uri uri) {
        File result = toFile(uri);
        if (result != null) return result;

        if (!isExternalStorageUri(uri)) {
            LOGGER.warning("not a content Uri on external storage: " + uri);
            return null;
        }

        // Reduces a four-segment .../document/id URI to its first segment plus the document id, so
        // the id becomes the second path segment.
        uri = normalizeExternalStorageUri(uri);

        List<String> path = uri.getPathSegments();

        if (path == null || path.isEmpty()) {
            LOGGER.warning("no path segments: " + uri);
            return null;
        }

        // Drops the first segment and rejoins the rest. Worked example:
        // .../tree/primary:Music/a.mp3 gives relPath "primary:Music/a.mp3", which splits on ':'
        // into the volume "primary" and the relative path "Music/a.mp3".
        path = path.subList(1, path.size());
        String relPath = CommonUtils.join(path, "/");
        String[] paths = relPath.split(":");
        if (paths.length < 2) {
            // "primary:" splits into just ["primary"] because split drops trailing empty strings.
            // The trailing colon marks the volume root, so the relative path becomes empty.
            if (relPath.endsWith(":")) {
                relPath = "";
            } else {
                LOGGER.warning("failed to split: " + relPath);
                return null;
            }
        } else {
            relPath = paths[1];
        }
        // Primary volume: the path is built under the external storage root without checking that
        // it exists, so a volume-root URI maps to the root followed by a slash.
        if ("primary".equals(paths[0])) {
            File root = Environment.getExternalStorageDirectory();
            if (root == null) {
                LOGGER.warning("Environment.getExternalStorageDirectory() null");
                return null;
            }
            result = new File(String.format("%s/%s", root, relPath));
            LOGGER.info(String.format("getFile: %s => %s", uri, result.getPath()));
            return result;
        } else {
            // Other volumes: a root reference yields null, and a path is returned only if it
            // exists under the SD card path from AppUtils.
            if ("/".equals(relPath) || "".equals(relPath))
                return null;

            String extSdCardPath = AppUtils.getExternalSdCardPath(BaseApplication.getInstance());
            if (extSdCardPath == null) {
                return null;
            }
            result = new File(String.format("%s/%s", extSdCardPath, relPath));
            if (result.exists()) {
                LOGGER.info(String.format("getFile: %s => %s", uri, result.getPath()));
                return result;
            }

            LOGGER.warning("file does not exist: " + result.getPath());
            return null;
        }
    }

    /**
     * Null-tolerant wrapper over toLocalFile, using the document's URI.
     */
    static public File getLocalFile(androidx.documentfile.provider.DocumentFile file) {
        if (file == null) return null;
        return toLocalFile(file.getUri());
    }

    // falls back to walking down from the tree root when the parent is not known
    public static androidx.documentfile.provider.DocumentFile getParent(androidx.documentfile.provider.DocumentFile file) {

        // Tries the direct parent first. Resolving the parent from the tree root works only for
        // external-storage URIs; other URIs give null.
        androidx.documentfile.provider.DocumentFile result = file.getParentFile();
        if (result != null) {
            return result;
        }

        if (!isExternalStorageUri(file.getUri())) {
            LOGGER.warning("getParent: unmanaged authority: " + file.getUri());
            return null;
        }

        // fromTreeUri on the file's URI yields the root document of the tree the file belongs to;
        // the last path segment of that root is its document id.
        result = androidx.documentfile.provider.DocumentFile.fromTreeUri(BaseApplication.getInstance(), file.getUri());
        if (result == null) {
            LOGGER.warning("getParent: failed to get root tree for: " + file.getUri());
            return null;
        }

        List<String> rootSegments = result.getUri().getPathSegments();
        List<String> segments = file.getUri().getPathSegments();
        if (rootSegments.isEmpty() || segments.isEmpty()) {
            LOGGER.warning("getParent: empty root and/or file segments");
            return null;
        }

        String rootSegment = rootSegments.get(rootSegments.size() - 1);
        // Example: root id "primary:Music" and file id "primary:Music/Album/a.mp3". If the parent
        // path is "primary:Music/Album", the prefix check passes, and the substring skips the root
        // id and its slash to leave "Album". Each name is then looked up with findFile, starting
        // at the root.
        String parentPath = CommonUtils.parentPath(segments.get(segments.size() - 1));

        if (!parentPath.startsWith(rootSegment)) {
            LOGGER.warning(String.format("getParent: %s does not start with %s", parentPath, rootSegment));
            return null;
        }

        // A file directly under the root gets the root itself; without this check, the substring
        // below would run past the end of the string.
        if (parentPath.equals(rootSegment)) {
            return result;
        }
        parentPath = parentPath.substring(rootSegment.length() + 1);

        for(String segment : parentPath.split("/")) {
            result = result.findFile(segment);
            // A missing segment ends the walk and returns null.
            if (result == null) {
                LOGGER.warning("getParent: segment not found: " + segment);
                return result;
            }
        }

        return result;
    }

    /**
     * Parses a path or URI string into a single-document DocumentFile. Null or empty input gives
     * null, and file: URIs or absolute paths become file-backed documents.
     */
    public static androidx.documentfile.provider.DocumentFile fromPath(String path) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(path)) return null;
        Uri uri = Uri.parse(path);
        File localFile = toFile(uri);
        if (localFile != null) return androidx.documentfile.provider.DocumentFile.fromFile(localFile);
        return androidx.documentfile.provider.DocumentFile.fromSingleUri(BaseApplication.getInstance(), uri);
    }

    /**
     * Same as fromPath, except that content URIs are opened as a tree, so the result can list and
     * create children.
     */
    public static androidx.documentfile.provider.DocumentFile documentFromPath(String path) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(path)) return null;
        Uri uri = Uri.parse(path);
        File localFile = toFile(uri);
        if (localFile != null) return androidx.documentfile.provider.DocumentFile.fromFile(localFile);
        return androidx.documentfile.provider.DocumentFile.fromTreeUri(BaseApplication.getInstance(), uri);
    }

    /**
     * Missing entries count as 0 after a warning. Directories are summed through getDirectorySize,
     * which calls back here for each child.
     */
    public static long getSize(androidx.documentfile.provider.DocumentFile f) {
        if (!f.exists()) {
            String message = f + " does not exist";
            LOGGER.warning(message);
            return 0;
        }
        if (f.isDirectory()) {
            return getDirectorySize(f);
        } else {
            return f.length();
        }
    }

    /**
     * Yields a File only for a file: URI, using its path, or for a string that is itself an
     * absolute path such as "/sdcard/a.mp3". Null, content: and other URIs give null.
     */
    private static File toFile(Uri uri) {

        if (uri == null)
            return null;

        String path;

        String scheme = uri.getScheme();

        if ("file".equals(scheme)) {
            path = uri.getPath();
        } else {
            path = uri.toString();
            if (!path.startsWith("/")) {
                path = null;
            }
        }

        if (path == null) {
            return null;
        }

        return new File(path);
    }

    public static long getDirectorySize(androidx.documentfile.provider.DocumentFile file) {
        // Non-directories and failed listings give 0.
        if (!checkMediaSourceDirectory(file)) return 0;

        long size = 0;
        androidx.documentfile.provider.DocumentFile[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        for (androidx.documentfile.provider.DocumentFile f : files) {
            size += getSize(f);
            // Sizes are never negative, so a negative running total means the long sum overflowed.
            // The loop stops and that negative value is returned.
            if (size < 0) {
                break;
            }
        }
        return size;
    }

    public static boolean isMediaUri(Uri uri) {
        // True only for content: URIs whose authority is listed in MEDIA_AUTHORITIES.
        return isContentUri(uri) && MEDIA_AUTHORITIES.contains(uri.getAuthority());
    }

    public static boolean isContentUriString(String stringUri) {
        if (stringUri == null) return false;
        Uri uri = Uri.parse(stringUri);
        return isContentUri(uri);
    }

    public static boolean isContentUri(Uri uri) {
        if (uri == null) return false;
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        // uri must not be null. A URI with no scheme counts as a file URI when its path is
        // absolute, as with "/sdcard/a.mp3".
        String scheme = uri.getScheme();
        return "file".equals(scheme) || (scheme == null && uri.getPath() != null && uri.getPath().startsWith("/"));
    }

    public static boolean isExternalStorageUri(Uri uri) {
        return isContentUri(uri) && "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isSambaUri(Uri uri) {
        return isContentUri(uri) && "com.google.android.sambadocumentsprovider".equals(uri.getAuthority());
    }

    public static boolean isLocalOrMediaUri(Uri uri) {
        return isFileUri(uri) || isMediaUri(uri);
    }

    public static androidx.documentfile.provider.DocumentFile[] listDirectories(androidx.documentfile.provider.DocumentFile dir, DirectoryFilter filter) {
        // Keeps, in listing order, the children of dir that filter accepts.
        List<androidx.documentfile.provider.DocumentFile> result = new ArrayList<androidx.documentfile.provider.DocumentFile>();
        for (androidx.documentfile.provider.DocumentFile f : dir.listFiles()) {
            if (filter.accept(f))
                result.add(f);
        }
        return result.toArray(new androidx.documentfile.provider.DocumentFile[0]);
    }

    public static androidx.documentfile.provider.DocumentFile[] listFiltered(androidx.documentfile.provider.DocumentFile dir, NoMediaFilter filter) {
        List<androidx.documentfile.provider.DocumentFile> result = new ArrayList<androidx.documentfile.provider.DocumentFile>();
        for (androidx.documentfile.provider.DocumentFile f : dir.listFiles()) {
            // Only the child's name is checked; the directory argument is passed as null.
            if (filter.accept(null, f.getName()))
                result.add(f);
        }
        return result.toArray(new androidx.documentfile.provider.DocumentFile[0]);
    }

    private static Uri normalizeExternalStorageUri(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path == null) return uri;

        // keeps the first segment and the document id: /a/b/document/id => /a/id
        if (path.size() == 4 && "document".equals(path.get(2))) {
            Uri uri2 = new Uri.Builder()
                    .scheme(uri.getScheme())
                    .authority(uri.getAuthority())
                    .appendPath(path.get(0))
                    .appendPath(path.get(3))
                    .build();
            LOGGER.info(String.format("normalizeContentExternalStorageUri: %s => %s", uri, uri2));
            return uri2;
        }

        // Any other URI shape is returned unchanged.
        return uri;
    }

    /**
     * Forces a new modification time and returns true only if lastModified actually changed. The
     * method is synchronized on the class, so two touches cannot interleave their temporary-file
     * steps.
     */
    public static synchronized boolean touch(androidx.documentfile.provider.DocumentFile source) {

        if (!source.isFile()) {
            LOGGER.warning(String.format("failed to touch: %s: not a file", source.getUri()));
            return false;
        }

        File localFile = getLocalFile(source);
        // A writable local file is handled by CommonUtils.checkWritable, and the document route
        // below is skipped.
        if (localFile != null && localFile.canWrite()) {
            return CommonUtils.checkWritable(localFile);
        }

        long initialModTime = source.lastModified();
        String name = source.getName();

        androidx.documentfile.provider.DocumentFile parent = FileUtils.getParent(source);
        if (parent == null) {
            return false;
        }

        String extension = source.getType();
        // The copy is created beside the source as "<name>.tmp" with the source's type from
        // getType. copyFile deletes it again if copying fails.
        androidx.documentfile.provider.DocumentFile copied = parent.createFile(extension, String.format("%s.tmp", name));

        if (copied == null) {
            LOGGER.warning(String.format("failed to touch: %s: cannot create temp file", source.getUri()));
            return false;
        }

        if (!copyFile(source, copied)) {
            return false;
        }

        // The order matters: the source is deleted only after a full copy exists, and the copy
        // takes the original name only after the source is gone. If the rename fails, the content
        // remains only under the temporary name.
        if (!source.delete()) {
            LOGGER.warning(String.format("failed to touch: %s: cannot delete", source.getUri()));
            copied.delete();
            return false;
        }

        if (!copied.renameTo(name)) {
            LOGGER.warning(String.format("failed to touch: failed to rename %s => %s",
                    copied.getUri(), name));
            return false;
        }

        // The file is looked up again by name so that the modification time is read from the
        // renamed document in the parent.
        copied = parent.findFile(name);
        if (copied == null) {
            LOGGER.warning(String.format("failed to touch: cannot find copied file %s", name));
            return false;
        }

        LOGGER.info(String.format("touch: %s: %s => %s",
                copied.getUri(),
                initialModTime,
                copied.lastModified()));

        // Equal times count as failure; for example, 1000 before and 1000 after returns false.
        return !(initialModTime == copied.lastModified());
    }

    /**
     * Both ends are streamed through the content resolver. On IOException the partly written dst
     * is deleted and false is returned. The finally block closes both streams on every path.
     */
    public static boolean copyFile(androidx.documentfile.provider.DocumentFile src, androidx.documentfile.provider.DocumentFile dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = BaseApplication.getInstance().getContentResolver().openInputStream(src.getUri());
            out = BaseApplication.getInstance().getContentResolver().openOutputStream(dst.getUri());
            org.apache.commons.io.IOUtils.copy(in, out);
        } catch (IOException e) {
            LOGGER.warning(String.format("failed to copy %s => %s: %s", src.getUri(), dst.getUri(), e));
            dst.delete();
            return false;
        } finally{
            org.apache.commons.io.IOUtils.closeQuietly(in);
            org.apache.commons.io.IOUtils.closeQuietly(out);
        }

        return true;
    }

    /**
     * Same as copyFile, but it reads from a plain File and closes the streams separately on the
     * error path and the success path.
     */
    public static boolean copyFileToDocument(File srcFile, androidx.documentfile.provider.DocumentFile dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = BaseApplication.getInstance().getContentResolver().openOutputStream(dstFile.getUri());
            org.apache.commons.io.IOUtils.copy(in, out);
        } catch (IOException e) {
            org.apache.commons.io.IOUtils.closeQuietly(in);
            org.apache.commons.io.IOUtils.closeQuietly(out);
            dstFile.delete();
            return false;
        }

        org.apache.commons.io.IOUtils.closeQuietly(in);
        org.apache.commons.io.IOUtils.closeQuietly(out);
        return true;
    }

    /**
     * Sums getSize over files, and a null array gives 0. It checks for thread interruption before
     * each entry, so a long scan can be abandoned with InterruptedException. Like
     * getDirectorySize, it stops early on overflow.
     */
    public static long getTotalSize(androidx.documentfile.provider.DocumentFile[] files) throws InterruptedException {
        if (files == null) return 0;
        long totalSize = 0;
        for (androidx.documentfile.provider.DocumentFile file : files) {
            org.seamless.util.Exceptions.throwIfInterrupted();
            totalSize += getSize(file);
            if (totalSize < 0) {
                break;
            }
        }
        return totalSize;
    }
}
