package playlist.parser;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import christophedelory.playlist.AbstractPlaylistComponent;
import christophedelory.playlist.Media;
import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistProvider;
import playlist.parser.readers.PlaylistReader;

/**
 * Reads one playlist format (M3U, PLS or XSPF) through the playlist reader library. An M3U body
 * holding HLS tags (#EXT-X-...) is a live stream, not a list of tracks: HlsPlaylistException.
 */
public class PlaylistParser {
    private final SpecificPlaylistProvider provider;
    private final boolean m3u;

    PlaylistParser(SpecificPlaylistProvider provider, boolean m3u) {
        this.provider = provider;
        this.m3u = m3u;
    }

    /**
     * Null when the body is not of this format.
     */
    public Playlist readFrom(InputStream in, String charset) throws Exception {
        byte[] body = IOUtils.toByteArray(in);
        if (m3u && new String(body, charset == null || !Charset.isSupported(charset) ? "UTF-8" : charset).contains("#EXT-X-"))
            throw new PlaylistReader.HlsPlaylistException();

        SpecificPlaylist specificPlaylist = provider.readFrom(new ByteArrayInputStream(body), charset == null || !Charset.isSupported(charset) ? null : charset);
        if (specificPlaylist == null)
            return null;

        Playlist playlist = new Playlist();
        for (AbstractPlaylistComponent component : specificPlaylist.toPlaylist().getRootSequence().getComponents()) {
            if (component instanceof Media)
                playlist.add(((Media) component).getSource().getURL(), ((Media) component).getTitle());
        }
        return playlist;
    }
}
