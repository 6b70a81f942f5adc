/*
 * Parses a list document with a given root element into one Entry per child element and exposes
 * their DIDL items in document order.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import org.seamless.xml.XmlPullParserUtils;

public class TrackList
{
	private List<Entry> _entries;

	public TrackList(final String xmlString) throws Exception
	{
		this("TrackList", xmlString);
	}
	
	public TrackList(final String rootElement, final String xmlString) throws Exception
	{
		_entries = new ArrayList<Entry>();

		XmlPullParser parser = XmlPullParserUtils.createParser(xmlString);

		// The first nextTag moves onto the root start tag; each further start tag goes to Entry,
		// which consumes the element through its end tag.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", rootElement);
		while(parser.nextTag() == XmlPullParser.START_TAG)
			_entries.add(new Entry(parser));
		parser.require(XmlPullParser.END_TAG, "", rootElement);
	}

	public List<DIDLItem> getItems()
	{
		List<DIDLItem> res = new ArrayList<DIDLItem>();
		
		Iterator<Entry> i = _entries.iterator();
		while(i.hasNext()) {
			DIDLItem item = i.next().item;
			
			// Null items are skipped, and each call returns a new list.
			if(item != null)
				res.add(item);				
		}
		
		return res;
	}
}
