/*
 * Holds one entry of a device source list, with its name, type, visibility flag, attributes and
 * position, either read from a Source element by a pull parser or passed in directly. The type
 * checks sort the entry as playlist, radio, receiver or, for any other type, volume-only.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Source {
    private String Name;
    private String Type;
    private String Visible;
    private String Attributes = "";
    private long _index;

    private static final Logger log = Logger.getLogger(Source.class.getName());

    public Source(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Expects the parser on the Source start tag. nextText leaves it on each child's end tag,
        // so nextTag moves on to the next child, and the loop ends at the closing Source tag.
        // Unknown child elements are read and ignored.
        xpp.require(XmlPullParser.START_TAG, "", "Source");

        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            String text = xpp.nextText();
            if (xpp.getName().equals("Name"))
                Name = text;
            else if (xpp.getName().equals("Type"))
                Type = text;
            else if (xpp.getName().equals("Visible"))
                Visible = text;
            else if (xpp.getName().equals("Attributes"))
                Attributes = text;
        }

        xpp.require(XmlPullParser.END_TAG, "", "Source");

        // Name, Type and Visible are required; Attributes keeps its empty default when absent.
        if (Name == null || Type == null || Visible == null)
            throw new XmlPullParserException("missing element in Source tag");
    }

    public boolean isReceiver() {
        return Type.equals("Receiver");
    }

    public boolean isPlaylist() {
        return Type.equals("Playlist");
    }

    public boolean isRadio() {
        return Type.equals("Radio");
    }

    public boolean isVisible() {
        // Only "1" or "true" exactly mean visible; "0", "false" or "TRUE" all count as hidden.
        return Visible.equals("1") || Visible.equals("true");
    }

    public String getName() {
        return Name;
    }

    public String getType() {
        return Type;
    }

    public boolean isVolumeOnly() {
        // Any type other than the three, including an unexpected spelling, counts as volume-only.
        return !isPlaylist() && !isRadio() && !isReceiver();
    }

    public long getIndex() {
        return _index;
    }

    public void setIndex(long index) {
        _index = index;
    }

    public Source(String name, String type, String visible, long index) {
        super();
        Name = name;
        Type = type;
        Visible = visible;
        _index = index;
    }

    public Source() {
        super();
    }

}
