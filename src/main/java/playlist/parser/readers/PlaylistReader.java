package playlist.parser.readers;

import java.io.IOException;

/**
 * What the playlist readers report besides the playlist itself.
 */
public class PlaylistReader {

    /**
     * The body read as a playlist is an HLS stream (its M3U carries #EXT-X- tags).
     */
    public static class HlsPlaylistException extends IOException {
        public HlsPlaylistException() {
            super("HLS stream, not a playlist");
        }
    }
}
