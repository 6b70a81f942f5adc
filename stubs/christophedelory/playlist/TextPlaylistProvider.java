// Stand-in for the Lizzy playlist library (christophedelory.playlist, not served): reads
// M3U (with #EXTINF titles), PLS (FileN/TitleN) and XSPF (track location/title) playlists.
package christophedelory.playlist;

import christophedelory.content.Content;
import christophedelory.content.type.ContentType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

class TextPlaylistProvider implements SpecificPlaylistProvider {
    static final int M3U = 0, PLS = 1, XSPF = 2;

    private final int format;
    private final ContentType contentType;

    TextPlaylistProvider(int format) {
        this.format = format;
        switch (format) {
            case M3U:
                contentType = new ContentType(new String[]{".m3u", ".m3u8", ".m4u"}, new String[]{"audio/x-mpegurl", "audio/mpegurl"}, "Winamp M3U");
                break;
            case PLS:
                contentType = new ContentType(new String[]{".pls"}, new String[]{"audio/x-scpls"}, "Winamp PLSv2 Playlist");
                break;
            default:
                contentType = new ContentType(new String[]{".xspf"}, new String[]{"application/xspf+xml"}, "XML Shareable Playlist Format");
        }
    }

    @Override
    public ContentType[] getContentTypes() {
        return new ContentType[]{contentType};
    }

    @Override
    public SpecificPlaylist readFrom(InputStream in, String encoding) throws IOException {
        final Playlist playlist = new Playlist();
        Sequence sequence = playlist.getRootSequence();
        if (format == XSPF) {
            if (!readXspf(in, encoding, sequence))
                return null;
        } else {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
            if (format == M3U)
                readM3u(reader, sequence);
            else if (!readPls(reader, sequence))
                return null;
        }
        return new SpecificPlaylist() {
            @Override
            public Playlist toPlaylist() {
                return playlist;
            }
        };
    }

    private static void readM3u(BufferedReader reader, Sequence sequence) throws IOException {
        String title = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("#")) {
                // #EXTINF:<seconds>,<title>
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
                    title = line.substring(line.indexOf(',') + 1).trim();
                continue;
            }
            sequence.addComponent(new Media(new Content(line), title));
            title = null;
        }
    }

    private static boolean readPls(BufferedReader reader, Sequence sequence) throws IOException {
        Map<Integer, String> files = new TreeMap<>();
        Map<Integer, String> titles = new TreeMap<>();
        boolean header = false;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.equalsIgnoreCase("[playlist]")) {
                header = true;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String key = line.substring(0, eq).trim().toLowerCase();
            String value = line.substring(eq + 1).trim();
            try {
                if (key.startsWith("file"))
                    files.put(Integer.parseInt(key.substring(4)), value);
                else if (key.startsWith("title"))
                    titles.put(Integer.parseInt(key.substring(5)), value);
            } catch (NumberFormatException e) {
                // not an entry key
            }
        }
        if (!header)
            return false;
        for (Map.Entry<Integer, String> file : files.entrySet())
            sequence.addComponent(new Media(new Content(file.getValue()), titles.get(file.getKey())));
        return true;
    }

    private static boolean readXspf(InputStream in, String encoding, Sequence sequence) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, encoding);
            String location = null, title = null, text = null;
            boolean inTrack = false, isXspf = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    text = null;
                    if (parser.getName().equals("playlist"))
                        isXspf = true;
                    else if (parser.getName().equals("track")) {
                        inTrack = true;
                        location = title = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG && inTrack) {
                    if (parser.getName().equals("location") && location == null)
                        location = text;
                    else if (parser.getName().equals("title"))
                        title = text;
                    else if (parser.getName().equals("track")) {
                        inTrack = false;
                        if (location != null && !location.isEmpty())
                            sequence.addComponent(new Media(new Content(location), title));
                    }
                }
            }
            return isXspf;
        } catch (XmlPullParserException e) {
            return false;
        }
    }
}
