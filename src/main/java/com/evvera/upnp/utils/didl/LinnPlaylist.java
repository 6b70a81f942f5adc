/*
 * Holds a list of DIDL items that is read from or written as a playlist document in the
 * urn:linn-co-uk/playlist namespace. The stream and string constructors run parse, which walks a
 * pull parser to the end of the document and builds a DIDLItem at each "item" start tag. serialize
 * writes a linn:Playlist root carrying a version attribute, then one linn:Track element per item,
 * each wrapping a one-item DIDL-Lite document. getItems exposes the same list that serialize
 * iterates.
 */
package com.evvera.upnp.utils.didl;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class LinnPlaylist {
    private final static Logger log = Logger.getLogger(LinnPlaylist.class.getName());

    /**
     * The list constructor stores the caller's list itself, so later changes made through either
     * reference show up in serialize and getItems.
     */
    List<DIDLItem> _items = new ArrayList<DIDLItem>();

    private static String NS_LINN = "urn:linn-co-uk/playlist";

    /**
     * Written as the root's version attribute; parse never reads or updates it.
     */
    protected String _version = "3";

    public LinnPlaylist() {
    }

    public LinnPlaylist(InputStream inputStream) throws Exception {
        XmlPullParser xpp = org.seamless.xml.XmlPullParserUtils.createParser(inputStream);
        parse(xpp);
    }

    public LinnPlaylist(String content) throws Exception {
        XmlPullParser xpp = org.seamless.xml.XmlPullParserUtils.createParser(content);
        parse(xpp);
    }

    public LinnPlaylist(List<DIDLItem> items) {
        _items = items;
    }

    private void parse(XmlPullParser xpp) throws Exception
    {
        // One buffer is shared across every item and cleared before each one, so metadata from one
        // item does not leak into the next.
        DIDLObject.MetadataBuffer metadataBuffer = new DIDLObject.MetadataBuffer();
        while (true) {
            int eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("item")) {
                    metadataBuffer.clear();
                    // The parser is handed over positioned on the item start tag, and DIDLItem
                    // reads the item's content from it.
                    DIDLItem item = new DIDLItem(xpp, metadataBuffer);
                    _items.add(item);
                }
            }
            // Tested after the start-tag check, so the loop ends only at end of document; any
            // other events are skipped.
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
        }
    }

    private void serializeItem(XmlSerializer serializer, DIDLItem item) throws Exception {
        serializer.startTag(NS_LINN, "Track");
        // A fresh DIDLLite per item makes each Track hold a complete DIDL-Lite document with
        // exactly one object.
        DIDLLite playlist = new DIDLLite();
        playlist.addObject(item);
        playlist.serialize(serializer, null);
        serializer.endTag(NS_LINN, "Track");
    }

    public List<DIDLItem> getItems() {
        return _items;
    }

    public String serialize() throws Exception {
        XmlSerializer serializer = org.seamless.xml.XmlPullParserUtils.createSerializer();

        StringWriter strWriter = new StringWriter(8192);
        serializer.setOutput(strWriter);
        org.seamless.xml.XmlPullParserUtils.setSerializerIndentation(serializer, 2);

        serializer.startDocument("UTF-8", null);
        // The prefix is bound before the root tag is opened, so the root declares xmlns:linn and
        // every later element uses the linn prefix.
        serializer.setPrefix("linn", NS_LINN);
        serializer.startTag(NS_LINN, "Playlist");
        serializer.attribute(NS_LINN, "version", _version);

        for (DIDLItem item : _items) {
            serializeItem(serializer, item);
        }

        serializer.endTag(NS_LINN, "Playlist");
        serializer.endDocument();

        return strWriter.toString();
    }
}
