package androidx.documentfile.provider;

import android.net.Uri;

/**
 * Wraps a DocumentFile and reads its name, type, size and date once: each of these is a provider
 * query on a tree document, and a folder listing asks for them many times while sorting and
 * classifying. The package is DocumentFile's because its constructor is package-private.
 */
public class CachedDocumentFile extends DocumentFile {
    private final DocumentFile file;
    private String name;
    private String type;
    private Boolean directory;
    private Long length;
    private Long lastModified;

    public CachedDocumentFile(DocumentFile file) {
        super(file.getParentFile());
        this.file = file;
    }

    /** The wrapped file. */
    public DocumentFile getWrappedFile() {
        return file;
    }

    /** The children, each wrapped in turn. */
    @Override
    public DocumentFile[] listFiles() {
        DocumentFile[] children = file.listFiles();
        DocumentFile[] wrapped = new DocumentFile[children.length];
        for (int i = 0; i < children.length; i++)
            wrapped[i] = new CachedDocumentFile(children[i]);
        return wrapped;
    }

    @Override
    public String getName() {
        if (name == null)
            name = file.getName();
        return name;
    }

    @Override
    public String getType() {
        if (type == null)
            type = file.getType();
        return type;
    }

    @Override
    public boolean isDirectory() {
        if (directory == null)
            directory = file.isDirectory();
        return directory;
    }

    @Override
    public boolean isFile() {
        return !isDirectory() && getType() != null;
    }

    @Override
    public long length() {
        if (length == null)
            length = file.length();
        return length;
    }

    @Override
    public long lastModified() {
        if (lastModified == null)
            lastModified = file.lastModified();
        return lastModified;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        return file.createFile(mimeType, displayName);
    }

    @Override
    public DocumentFile createDirectory(String displayName) {
        return file.createDirectory(displayName);
    }

    @Override
    public Uri getUri() {
        return file.getUri();
    }

    @Override
    public boolean isVirtual() {
        return file.isVirtual();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean canWrite() {
        return file.canWrite();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public boolean renameTo(String displayName) {
        name = null;
        return file.renameTo(displayName);
    }
}
