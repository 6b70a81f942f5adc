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

    public static class DirectoryFilter {
        public boolean accept(i.j.a.b f) {
            throw new NullPointerException();
        }
    }

    public static class NoMediaFilter {
        public boolean accept(i.j.a.b dir, String name) {
            throw new NullPointerException();
        }
    }

    public static DirectoryFilter DIRECTORY_FILTER = new DirectoryFilter() {
        @Override
        public boolean accept(i.j.a.b f) {
            return f.o();
        }
    };

    public static NoMediaFilter NO_MEDIA_FILTER = new NoMediaFilter() {
        @Override
        public boolean accept(i.j.a.b dir, String name) {
            return !".nomedia".equals(name);
        }
    };

    /**
     * Authorities treated as media content by isMediaUri.
     */
    public static final List<String> MEDIA_AUTHORITIES = Arrays.asList("com.android.providers.media.documents", "media");

    private static boolean checkMediaSourceDirectory(i.j.a.b dir) {
        if (!dir.f()) {
            LOGGER.warning(dir + " does not exist");
            return false;
        }
        if (!dir.o()) {
            LOGGER.warning(dir + " is not a directory");
            return false;
        }
        return true;
    }

    private static class ModifiedTimeComparator implements Comparator<i.j.a.b> {
        @Override
        public int compare(i.j.a.b lhs, i.j.a.b rhs) {
            if (lhs.q() < rhs.q()) {
                return -1;
            } else return (lhs.q() > rhs.q()) ? 1 : 0;
        }
    }

    public static Comparator<i.j.a.b> MODIFIED_TIME_ORDER = new ModifiedTimeComparator();

    /**
     * Deletes every child but keeps the directory itself. It keeps going after a failure and
     * rethrows the last exception once all entries have been tried. Returns without error if the
     * directory check fails.
     */
    public static void deleteContents(i.j.a.b dir) throws IOException {
        if (!checkMediaSourceDirectory(dir)) return;

        i.j.a.b[] files = dir.s();
        // A null listing is treated as an I/O failure and nothing is deleted.
        if (files == null) {
            throw new IOException("Failed to list contents of " + dir);
        }
        IOException exception = null;
        for (i.j.a.b file : files) {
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
     * A missing directory is a no-op. The contents are removed first, then the directory itself.
     */
    public static void deleteRecursively(i.j.a.b dir) throws IOException {
        if(!dir.f()) {
            return;
        }
        deleteContents(dir);
        if (!dir.e()) {
            throw new IOException("Unable to delete directory " + dir + ".");
        }
    }

    public static void deleteEntry(i.j.a.b f) throws IOException {
        if (f.o()) {
            deleteRecursively(f);
        } else {
            // Existence is captured before the delete so a failure can be reported as
            // FileNotFoundException rather than a generic IOException.
            boolean exists = f.f();
            if (!f.e()) {
                if (!exists) {
                    throw new FileNotFoundException("File does not exist: " + f);
                }
                throw new IOException("Unable to delete file: " + f);
            }
        }
    }

    /**
     * Never throws. Failures while emptying a directory are ignored, and the result is only
     * whether the final delete succeeded.
     */
    public static boolean deleteQuietly(i.j.a.b file) {
        if (file == null) {
            return false;
        }

        try {
            if (file.o()) {
                deleteContents(file);
            }
        } catch (Exception ignored) {
        }

        try {
            return file.e();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns an existing child with that name, or the result of creating one.
     */
    public static i.j.a.b findOrCreateChild(i.j.a.b parent, String name) {
        i.j.a.b child = parent.g(name);
        if (child != null) return child;

        child = parent.c(name);
        return child;
    }

    /**
     * Returns the existing file if present, else a newly created one. Logs and returns null when
     * creation fails.
     */
    public static i.j.a.b findOrCreateFile(i.j.a.b parent, String fileName) {
        i.j.a.b result = parent.g(fileName);
        if (result == null) {
            result = parent.d(null, fileName);
            if (result == null) {
                LOGGER.warning(String.format("failed to create file '%s' in parent '%s'", fileName,
                        parent.n()));
            }
        }

        return result;
    }

    /**
     * Resolves a Uri to a java.io.File. Plain file paths come first; otherwise only
     * external-storage document Uris are mapped, and every other case returns null.
     */
    static public File toLocalFile(Uri uri) {
        File result = toFile(uri);
        if (result != null) return result;

        if (!isExternalStorageUri(uri)) {
            LOGGER.warning("not a content Uri on external storage: " + uri);
            return null;
        }

        // Turns a document Uri under a tree into tree form, so the document id becomes the second
        // path segment.
        uri = normalizeExternalStorageUri(uri);

        List<String> path = uri.getPathSegments();

        if (path == null || path.isEmpty()) {
            LOGGER.warning("no path segments: " + uri);
            return null;
        }

        // Drops the first segment, leaving the "volume:relative/path" id. For example, [tree,
        // "primary:Music/a.mp3"] gives "primary:Music/a.mp3".
        path = path.subList(1, path.size());
        String relPath = CommonUtils.join(path, "/");
        // Only the text between the first and second colon is kept. "primary:Music/a.mp3" gives
        // volume "primary" and path "Music/a.mp3".
        String[] paths = relPath.split(":");
        if (paths.length < 2) {
            // A bare volume id such as "primary:" splits to one element, because trailing empty
            // strings are dropped. It maps to the volume root.
            if (relPath.endsWith(":")) {
                relPath = "";
            } else {
                LOGGER.warning("failed to split: " + relPath);
                return null;
            }
        } else {
            relPath = paths[1];
        }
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
            // For a volume other than "primary", the volume name is ignored and the path is
            // resolved under the external SD card path. The volume root itself is not mapped, and
            // the result must already exist.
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

    static public File getLocalFile(i.j.a.b file) {
        if (file == null) return null;
        return toLocalFile(file.n());
    }

    // falls back to walking down from the tree root when the parent is not known
    public static i.j.a.b getParent(i.j.a.b file) {

        i.j.a.b result = file.l();
        if (result != null) {
            return result;
        }

        if (!isExternalStorageUri(file.n())) {
            LOGGER.warning("getParent: unmanaged authority: " + file.n());
            return null;
        }

        result = i.j.a.b.j(BaseApplication.getInstance(), file.n());
        if (result == null) {
            LOGGER.warning("getParent: failed to get root tree for: " + file.n());
            return null;
        }

        List<String> rootSegments = result.n().getPathSegments();
        List<String> segments = file.n().getPathSegments();
        if (rootSegments.isEmpty() || segments.isEmpty()) {
            LOGGER.warning("getParent: empty root and/or file segments");
            return null;
        }

        String rootSegment = rootSegments.get(rootSegments.size() - 1);
        String parentPath = CommonUtils.parentPath(segments.get(segments.size() - 1));

        // The file's parent path must lie under the tree root. If it doesn't, there is nothing to
        // walk down from.
        if (!parentPath.startsWith(rootSegment)) {
            LOGGER.warning(String.format("getParent: %s does not start with %s", parentPath, rootSegment));
            return null;
        }

        // Skips the root segment and the separator after it. Root "primary:Music" with parent path
        // "primary:Music/Album" leaves "Album".
        parentPath = parentPath.substring(rootSegment.length() + 1);

        // Walks down one name at a time from the tree root. It returns null as soon as a segment
        // is missing.
        for(String segment : parentPath.split("/")) {
            result = result.g(segment);
            if (result == null) {
                LOGGER.warning("getParent: segment not found: " + segment);
                return result;
            }
        }

        return result;
    }

    public static i.j.a.b fromPath(String path) {
        if (s.a.a.c.f.g(path)) return null;
        Uri uri = Uri.parse(path);
        File localFile = toFile(uri);
        if (localFile != null) return i.j.a.b.h(localFile);
        return i.j.a.b.i(BaseApplication.getInstance(), uri);
    }

    public static i.j.a.b documentFromPath(String path) {
        if (s.a.a.c.f.g(path)) return null;
        Uri uri = Uri.parse(path);
        File localFile = toFile(uri);
        if (localFile != null) return i.j.a.b.h(localFile);
        return i.j.a.b.j(BaseApplication.getInstance(), uri);
    }

    public static long getSize(i.j.a.b f) {
        if (!f.f()) {
            String message = f + " does not exist";
            LOGGER.warning(message);
            return 0;
        }
        if (f.o()) {
            return getDirectorySize(f);
        } else {
            return f.r();
        }
    }

    /**
     * Only "file" Uris and scheme-less strings starting with "/" map to a File. Content Uris and
     * relative paths give null.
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

    /**
     * Returns 0 when the directory check fails or the listing is null.
     */
    public static long getDirectorySize(i.j.a.b file) {
        if (!checkMediaSourceDirectory(file)) return 0;

        long size = 0;
        i.j.a.b[] files = file.s();
        if (files == null) {
            return 0;
        }
        for (i.j.a.b f : files) {
            size += getSize(f);
            // Stops adding once the running total turns negative, which is how a long overflow
            // would show up. The negative total is returned as is.
            if (size < 0) {
                break;
            }
        }
        return size;
    }

    public static boolean isMediaUri(Uri uri) {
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
        String scheme = uri.getScheme();
        // A Uri with no scheme still counts as a file Uri when its path is absolute.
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

    public static i.j.a.b[] listDirectories(i.j.a.b dir, DirectoryFilter filter) {
        List<i.j.a.b> result = new ArrayList<i.j.a.b>();
        for (i.j.a.b f : dir.s()) {
            if (filter.accept(f))
                result.add(f);
        }
        return result.toArray(new i.j.a.b[0]);
    }

    public static i.j.a.b[] listFiltered(i.j.a.b dir, NoMediaFilter filter) {
        List<i.j.a.b> result = new ArrayList<i.j.a.b>();
        for (i.j.a.b f : dir.s()) {
            if (filter.accept(null, f.k()))
                result.add(f);
        }
        return result.toArray(new i.j.a.b[0]);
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

        return uri;
    }

    /**
     * Changes a file's modification time. A writable local file is checked in place. Otherwise the
     * file is rewritten through a temp copy. Returns true only if the timestamp changed.
     * Synchronized so concurrent calls don't collide on the same ".tmp" name.
     */
    public static synchronized boolean touch(i.j.a.b source) {

        if (!source.p()) {
            LOGGER.warning(String.format("failed to touch: %s: not a file", source.n()));
            return false;
        }

        File localFile = getLocalFile(source);
        if (localFile != null && localFile.canWrite()) {
            return CommonUtils.checkWritable(localFile);
        }

        long initialModTime = source.q();
        String name = source.k();

        i.j.a.b parent = FileUtils.getParent(source);
        if (parent == null) {
            return false;
        }

        String extension = source.m();
        i.j.a.b copied = parent.d(extension, String.format("%s.tmp", name));

        if (copied == null) {
            LOGGER.warning(String.format("failed to touch: %s: cannot create temp file", source.n()));
            return false;
        }

        // The copy is made before the source is deleted, so a failed copy leaves the original
        // untouched.
        if (!copyFile(source, copied)) {
            return false;
        }

        if (!source.e()) {
            LOGGER.warning(String.format("failed to touch: %s: cannot delete", source.n()));
            // The original still exists, so the temp copy is removed.
            copied.e();
            return false;
        }

        // If the rename fails here, the source is already gone and the content survives only under
        // the ".tmp" name.
        if (!copied.t(name)) {
            LOGGER.warning(String.format("failed to touch: failed to rename %s => %s",
                    copied.n(), name));
            return false;
        }

        // Looks the file up again by name so the timestamp is read from the renamed entry.
        copied = parent.g(name);
        if (copied == null) {
            LOGGER.warning(String.format("failed to touch: cannot find copied file %s", name));
            return false;
        }

        LOGGER.info(String.format("touch: %s: %s => %s",
                copied.n(),
                initialModTime,
                copied.q()));

        return !(initialModTime == copied.q());
    }

    /**
     * Returns false and deletes the destination on an I/O error. Both streams are closed in every
     * case.
     */
    public static boolean copyFile(i.j.a.b src, i.j.a.b dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = BaseApplication.getInstance().getContentResolver().openInputStream(src.n());
            out = BaseApplication.getInstance().getContentResolver().openOutputStream(dst.n());
            s.a.a.b.f.f(in, out);
        } catch (IOException e) {
            LOGGER.warning(String.format("failed to copy %s => %s: %s", src.n(), dst.n(), e));
            dst.e();
            return false;
        } finally{
            s.a.a.b.f.b(in);
            s.a.a.b.f.c(out);
        }

        return true;
    }

    /**
     * On an I/O error both streams are closed and the destination is deleted before returning
     * false.
     */
    public static boolean copyFileToDocument(File srcFile, i.j.a.b dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = BaseApplication.getInstance().getContentResolver().openOutputStream(dstFile.n());
            s.a.a.b.f.f(in, out);
        } catch (IOException e) {
            s.a.a.b.f.b(in);
            s.a.a.b.f.c(out);
            dstFile.e();
            return false;
        }

        s.a.a.b.f.b(in);
        s.a.a.b.f.c(out);
        return true;
    }

    public static long getTotalSize(i.j.a.b[] files) throws InterruptedException {
        if (files == null) return 0;
        long totalSize = 0;
        for (i.j.a.b file : files) {
            org.seamless.util.Exceptions.throwIfInterrupted();
            totalSize += getSize(file);
            // Same overflow stop as the directory size sum.
            if (totalSize < 0) {
                break;
            }
        }
        return totalSize;
    }
}
