// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): the
// MIME types and file extensions of a playlist format.
package christophedelory.content.type;

public class ContentType {
    private final String[] extensions;
    private final String[] mimeTypes;
    private final String description;

    public ContentType(String[] extensions, String[] mimeTypes, String description) {
        this.extensions = extensions;
        this.mimeTypes = mimeTypes;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String[] getExtensions() {
        return extensions;
    }

    public String[] getMimeTypes() {
        return mimeTypes;
    }

    public boolean matchExtension(String name) {
        String lower = name.toLowerCase();
        for (String extension : extensions) {
            if (lower.endsWith(extension))
                return true;
        }
        return false;
    }
}
