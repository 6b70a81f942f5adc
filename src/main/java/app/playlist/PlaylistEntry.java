/*
 * Holds one playlist entry: its id, its current list position, its URI and its metadata text.
 * writeXml emits them as an Entry element with Id, Uri and Metadata children.
 */
package app.playlist;

import org.xmlpull.v1.XmlSerializer;

import org.seamless.xml.XmlPullParserUtils;

public class PlaylistEntry {
    long id;
    /**
     * Must equal the entry's position in Playlist.entries; Playlist rewrites it on each insert and
     * removal.
     */
    int index;
    String uri;
    String metadata;
    /**
     * Package-private, so entries are created from within this package.
     */
    PlaylistEntry(long id, int index, String uri, String metadata) {
        this.id = id;
        this.index = index;
        this.uri = uri;
        this.metadata = metadata;
    }
    public long getId() {
        return id;
    }
    public String getMetadata() {
        return metadata;
    }
    public int getIndex() {
        return index;
    }

    public String getUri() {
        return uri;
    }

    public void writeXml(XmlSerializer serializer) throws Exception {
        serializer.startTag(null, "Entry");
        XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "Id", String.valueOf(id));
        XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "Uri", uri);
        XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, null, "Metadata", metadata);
        serializer.endTag(null, "Entry");
    }

    public void setIndex(int newIndex) {
        index = newIndex;
    }
}
