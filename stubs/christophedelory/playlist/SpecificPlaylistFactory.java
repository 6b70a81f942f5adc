// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): finds
// the reader of a playlist by its file name. M3U (m3u, m3u8, m4u), PLS and XSPF are read.
package christophedelory.playlist;

import java.util.Arrays;
import java.util.List;

public class SpecificPlaylistFactory {
    private static final SpecificPlaylistFactory INSTANCE = new SpecificPlaylistFactory();

    private final List<SpecificPlaylistProvider> providers = Arrays.<SpecificPlaylistProvider>asList(
            new TextPlaylistProvider(TextPlaylistProvider.M3U), new TextPlaylistProvider(TextPlaylistProvider.PLS),
            new TextPlaylistProvider(TextPlaylistProvider.XSPF));

    public static SpecificPlaylistFactory getInstance() {
        return INSTANCE;
    }

    /** The provider whose extension ends the given file name, or null. */
    public SpecificPlaylistProvider findProviderByExtension(String name) {
        for (SpecificPlaylistProvider provider : providers) {
            if (provider.getContentTypes()[0].matchExtension(name))
                return provider;
        }
        return null;
    }
}
