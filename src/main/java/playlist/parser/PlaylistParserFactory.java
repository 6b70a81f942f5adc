package playlist.parser;

import java.util.Locale;

import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.SpecificPlaylistProvider;

/**
 * Finds the parser of a playlist by its MIME type or by its path's extension.
 */
public class PlaylistParserFactory {
    private static final PlaylistParserFactory INSTANCE = new PlaylistParserFactory();
    private static final String[] NAMES = {"playlist.m3u", "playlist.pls", "playlist.xspf"};

    public static PlaylistParserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Null for a MIME type no parser reads. Parameters after ';' are ignored.
     */
    public PlaylistParser getParserForMimeType(String mimeType) {
        if (mimeType == null)
            return null;
        String type = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String name : NAMES) {
            SpecificPlaylistProvider provider = SpecificPlaylistFactory.getInstance().findProviderByExtension(name);
            for (String providerType : provider.getContentTypes()[0].getMimeTypes()) {
                if (providerType.equals(type))
                    return new PlaylistParser(provider, name.endsWith(".m3u"));
            }
        }
        return null;
    }

    /**
     * Null for a path whose extension no parser reads.
     */
    public PlaylistParser getParserForPath(String path) {
        if (path == null)
            return null;
        String lowerPath = path.toLowerCase(Locale.ROOT);
        SpecificPlaylistProvider provider = SpecificPlaylistFactory.getInstance().findProviderByExtension(lowerPath);
        if (provider == null)
            return null;
        return new PlaylistParser(provider, provider == SpecificPlaylistFactory.getInstance().findProviderByExtension(NAMES[0]));
    }
}
