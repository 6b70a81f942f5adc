/*
 * Parses a SourceList XML document into Source entries, numbered from 0 in document order, and
 * keeps side views: all visible sources, plus the first playlist source and the first radio
 * source. Both constructors create the lists, and addSource is the only method that fills them,
 * whether the entries come from parsing or from a caller.
 */
package com.evvera.upnp.linn.service;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

public class SourceList {
    protected static final Logger log = Logger.getLogger(SourceList.class.getName());

    private List<Source> _sources;
    private Source _playlistSource;
    private Source _radioSource;

    private List<Source> _visibleOnlySources;

    public Source findFromName(String name) {
        // Searches in list order by exact name; the first match wins, and null is returned when
        // nothing matches.
        for (Source source:_sources) {
            if (source.getName().equals(name))
                return source;
        }
        return null;
    }

    public void addSource(Source source) {
        _sources.add(source);
        // Only the first Playlist and the first Radio source are kept here; later ones are still
        // listed but never replace them.
        if (_playlistSource == null && "Playlist".equals(source.getType()))
            _playlistSource = source;
        else if (_radioSource == null && "Radio".equals(source.getType()))
            _radioSource = source;

        if (source.isVisible())
            _visibleOnlySources.add(source);
    }

    public SourceList(String xml) throws Exception {
        super();
        _sources = new ArrayList<>();
        _visibleOnlySources = new ArrayList<>();
        XmlPullParser xpp = org.seamless.xml.XmlPullParserUtils.createParser(xml);

        // The first nextTag moves past the prolog to the root element, which must be SourceList.
        xpp.nextTag();
        xpp.require(XmlPullParser.START_TAG, "", "SourceList");

        int index = 0;
        // The loop stops at the first tag that is not a start tag, and the require below insists
        // that tag closes SourceList.
        while (xpp.nextTag() == XmlPullParser.START_TAG) {
            Source source = new Source(xpp);
            source.setIndex(index++);
            addSource(source);
        }

        xpp.require(XmlPullParser.END_TAG, "", "SourceList");

    }

    public SourceList() {
        super();
        _sources = new ArrayList<>();
        _visibleOnlySources = new ArrayList<>();
    }

    public List<Source> getList() {
        return _sources;
    }

    public Source getByIndex(long index) {
        // Uses the position in _sources, which matches the setIndex numbering of parsed lists;
        // ArrayList.get throws when the index is out of range.
        return _sources.get((int) index);
    }

    public Source getPlaylistSource() {
        return _playlistSource;
    }

    public Source getRadioSource() {
        return _radioSource;
    }

    public List<Source> getVisibleOnlySources() {
        return _visibleOnlySources;
    }
}
