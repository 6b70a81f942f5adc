/*
 * Builds one DIDLItem from an Entry element, starting at its start tag. The Id, Uri and Metadata
 * (or MetaData) children are read as text. Metadata given as an embedded element tree is parsed
 * straight from the parser instead. The first DIDL item found becomes the entry's item; otherwise
 * an empty item is created with the Uri as its resource. In both cases the track id comes from Id.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Entry
{
	private static final Logger log = Logger.getLogger(ChannelList.class.getName());
	
    /**
     * -1 marks an Id not yet seen; reaching the end tag with it still -1 raises an
     * XmlPullParserException.
     */
    private int Id = -1;
    private String Uri = "";
    private String Metadata = "";
    
    public DIDLItem item;
    
    public Entry() {
    }
    
    public Entry(XmlPullParser parser) throws Exception
    {
    	// Precondition: the parser is on the Entry start tag. On return it is on the matching end
    	// tag.
    	parser.require(XmlPullParser.START_TAG, "", "Entry");
    	
    	DIDLLite didl = null;
    	
        while(parser.nextTag() == XmlPullParser.START_TAG) {
        	
        	try {
				// nextText throws when a child holds elements rather than plain text, and that is
				// how the embedded-metadata case reaches the catch.
				String text = parser.nextText();

				// Children with other names are read and ignored.
				if (parser.getName().equals("Id")) 
		    		Id = Integer.parseInt(text);
		    	else if (parser.getName().equals("Uri")) 
		    		Uri =  text;
		    	else if (parser.getName().equals("Metadata") || parser.getName().equals("MetaData")) 
		    		Metadata = text;
            } catch (Exception e) {
            	// Embedded metadata is accepted only once both Id and Uri have been seen;
            	// otherwise the original exception propagates.
            	if (Id == -1 || Uri.length() == 0)
            		throw e;
            	
            	// metadata given as an embedded DIDL-Lite element tree instead of text
            	didl = new DIDLLite(parser);
            	// Moves one event past where DIDLLite stopped, before the loop's next nextTag
            	// call.
            	parser.next();
            }
        	
        }
        
        parser.require(XmlPullParser.END_TAG, "", "Entry");
    	
        if (Id == -1)
        	throw new XmlPullParserException("missing Id element in Entry tag");
        
        if (didl == null) {        
            try {
            	// Text metadata is parsed only when no embedded tree was found; a parse failure is
            	// logged and handled by the fallback below.
            	didl = DIDLLite.create(Metadata);
            } catch (Exception e) {
            	// fall through to default
            	log.warning(e + ": could not deserialize metadata: " +  Metadata);
            }
        }
        
        if (didl == null || didl.getItems().isEmpty()) {
       		// fall through to default
    		log.warning("DIDL-Lite contained no item: creating empty item");
	
    		item = DIDLItem.createEmptyItem(); 
    		item.addResource(new Resource(Uri));
        } else {
        	// Only the first item is kept; any further items in the metadata are dropped.
        	item = didl.getItems().get(0);
        }

    	item.setTrackId(Id);   
    }
}
