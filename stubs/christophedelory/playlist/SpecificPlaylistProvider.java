// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): the
// reader of one playlist format.
package christophedelory.playlist;

import christophedelory.content.type.ContentType;

import java.io.IOException;
import java.io.InputStream;

public interface SpecificPlaylistProvider {
    ContentType[] getContentTypes();

    /** The playlist read from the stream, or null when the content is not of this format. */
    SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException;
}
