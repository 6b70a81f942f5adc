/*
 * Holds one DIDL-Lite object (an item, or a container when isContainer is overridden), reads it
 * from XML with an XmlPullParser and writes it back with an XmlSerializer. parse reads the
 * element's id attributes, then passes each child start tag to handleTag. handleTag stores simple
 * fields directly and collects artist, creator and author entries in a caller-supplied
 * MetadataBuffer. commit then folds that buffer into artist, album artist, composer, performer and
 * conductor. Class strings become integer ids through static tables, and serialize maps them back.
 * parse never clears the buffer, so a caller that reuses one must call clear between objects.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import org.apache.commons.lang3.StringUtils;
import shared.xml.utils.XmlUtils;

public class DIDLObject {
    private static final Logger log = Logger.getLogger(DIDLObject.class.getName());

	/**
	 * Container ids run from 0 to 4, a generic item is 99 and media items are 100 to 102;
	 * INVALID_CLASS_ID marks a class that is unset or was rejected by getClassIdFromString.
	 */
	public static final int INVALID_CLASS_ID    = -1;
	public static final int CONTAINER           =  0;
	public static final int CONTAINER_ALBUM_MUSICALBUM     =  1;
	public static final int CONTAINER_PERSON_MUSICARTIST   =  2;
	public static final int CONTAINER_GENRE_MUSICGENRE     =  3;
	public static final int CONTAINER_PLAYLIST             =  4;
	public static final int ITEM                =  99;

	public static final int ITEM_MUSIC          =  100;
	public static final int ITEM_VIDEO          =  101;
	public static final int ITEM_IMAGE          =  102;

	public static final String UNKNOWN_TITLE    = "Unknown Title";
	public static final String UNKNOWN_ARTIST   = "";

	/**
	 * Namespace attribute written on every app desc block that the nested metadata classes emit.
	 */
	public static final String APP_DESC_NAMESPACE_URI = "urn:schemas-bubblesoftapps-com:BubbleUPnP/";

	/**
	 * Lookup tables filled once by the static block below; only container classes are listed here,
	 * because item classes are matched by prefix in getClassIdFromString.
	 */
	protected static HashMap<String, Integer> _toContainerUpnpClassId = new HashMap<String, Integer>();
	protected static HashMap<Integer, String> _toContainerUpnpClassString = new HashMap<Integer, String>();

	static 
	{
		_toContainerUpnpClassId.put("object.container", CONTAINER);
		_toContainerUpnpClassId.put("object.container.album.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);	
		_toContainerUpnpClassId.put("object.container.music.musicAlbum", CONTAINER_ALBUM_MUSICALBUM);
		_toContainerUpnpClassId.put("object.container.person.musicArtist", CONTAINER_PERSON_MUSICARTIST);
		_toContainerUpnpClassId.put("object.container.genre.musicGenre", CONTAINER_GENRE_MUSICGENRE);
		_toContainerUpnpClassId.put("object.container.playlistContainer", CONTAINER_PLAYLIST);
		
		// Two strings map to CONTAINER_ALBUM_MUSICALBUM, so the reverse table keeps whichever of
		// them the HashMap iteration visits last, and that string is the one getClassStringFromId
		// writes for albums.
		for (Map.Entry<String,Integer> entry: _toContainerUpnpClassId.entrySet()) {
			_toContainerUpnpClassString.put(entry.getValue(), entry.getKey());
		}	
	}


	/** The identifier for this object */
	public static String UNKNOWN_ID = "-1";
	/**
	 * Both ids fall back to UNKNOWN_ID, both here and in handleAttributes when the attribute is
	 * absent.
	 */
	protected String _id = UNKNOWN_ID;
	protected String _parentID = UNKNOWN_ID;
	
	/** The DIDL-Lite class identifier */
	protected int _upnpClassId = INVALID_CLASS_ID;
	
	/**
	 * Only consulted by getIconUpnpClassId, where it overrides _upnpClassId once it is set to
	 * anything other than INVALID_CLASS_ID.
	 */
	protected int _iconUpnpClassId = INVALID_CLASS_ID;
	
	/** Human-readable title for the object */
	protected String _title = UNKNOWN_TITLE;
	
	/**
	 * Starts as the empty string, so the first genre tag replaces it and every later one is
	 * appended after "; ".
	 */
	protected String _genre = UNKNOWN_ARTIST;

	/** URL representing album art for the object */
	protected String _albumArtURI;

    protected String _albumArtURIThumbnail;

    /**
     * Reset by handleTag when a thumbnail-profile URI is found, and by the two-argument setter.
     */
    protected boolean _isAlbumArtURIThumbnailJPEG = true;
    // assume JPEG in the absence of a profileID attribute

    public static class TidalMetadata {
        public static String serviceName = "tidal";

        public final boolean master;

        /**
         * Expects the parser on the desc start tag; nextTag moves to the first child, whose name
         * is not checked, and parseBoolean yields true only for "true" ignoring case, false for
         * anything else.
         */
        public TidalMetadata(XmlPullParser parser) throws XmlPullParserException, IOException
        {

            parser.nextTag();

            master = Boolean.parseBoolean(parser.nextText());
        }

        /**
         * Mirrors the parsed layout: a desc element with id serviceName and the app namespace,
         * holding one "master" child.
         */
        public void serialize(XmlSerializer serializer) throws Exception {
            serializer.startTag(null, "desc");
            serializer.attribute(null, "id", serviceName);
            serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);
            XmlUtils.writeElement(serializer, null, "master", Boolean.toString(master));
            serializer.endTag(null, "desc");
        }
    }

	/**
	 * The two children are read by position, not by name: the first is taken as the sampling rate
	 * and the second as the bit depth. handleTag then runs XmlUtils.skipElement for the rest of
	 * the desc.
	 */
	public static class QobuzMetadata {
			public final String maximumSamplingRate;
			public String maximumBitDepth;

			public QobuzMetadata(XmlPullParser parser) throws XmlPullParserException, IOException
			{

				parser.nextTag();
				maximumSamplingRate = parser.nextText();

				parser.nextTag();
				maximumBitDepth = parser.nextText();
			}

            public void serialize(XmlSerializer serializer) throws Exception {
                serializer.startTag(null, "desc");
                serializer.attribute(null, "id", "qobuz");
                serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);
                XmlUtils.writeElement(serializer, null, "maximumSamplingRate", maximumSamplingRate);
                XmlUtils.writeElement(serializer, null, "maximumBitDepth", maximumBitDepth);
                serializer.endTag(null, "desc");
            }

		}

		/**
		 * Reads a single positional child element as the work text; serialize writes it back under
		 * the desc id "qobuz2".
		 */
		public static class QobuzWorkMetadata {
			public String work;

			public QobuzWorkMetadata(XmlPullParser parser) throws XmlPullParserException, IOException
			{
				parser.nextTag();
				work = parser.nextText();
			}

            public void serialize(XmlSerializer serializer) throws Exception {
                serializer.startTag(null, "desc");
                serializer.attribute(null, "id", "qobuz2");
                serializer.attribute(null, "nameSpace", DIDLObject.APP_DESC_NAMESPACE_URI);
                XmlUtils.writeElement(serializer, null, "work", work);
                serializer.endTag(null, "desc");
            }
		}

	/** Representation of the Date property from DC namespace. */
	protected String _date;
	
	/** The year parsed from the start of the date */
	protected Integer _year;
	
	/** Representation of the Creator property from DC namespace. */
	protected String _creator;

	QobuzMetadata _qobuzMetadata;
	QobuzWorkMetadata _qobuzWorkMetadata;

	TidalMetadata _tidalMetadata;
	
	/** Single artist for the object */
	protected String _artist;
	
	/**
	 * A role that is null or empty marks a plain artist; the other roles are matched exactly and
	 * case-sensitively.
	 */
	static class ArtistEntry {
		public String role;
		public String value = "";

		public ArtistEntry() {}

		public ArtistEntry(String role, String value) {
			this.role = role;
			this.value = value;

		}

		/**
		 * The role is read before nextText because XmlPullParser exposes attributes only while
		 * positioned on the start tag.
		 */
		public ArtistEntry(XmlPullParser parser) throws XmlPullParserException, IOException
		{

			role = parser.getAttributeValue(null, "role");
			value = parser.nextText();
		}

		public boolean isArtistRole() {
			return role == null || role.length() == 0;
		}

		public boolean isAlbumArtist() {
			return role != null && role.equals("AlbumArtist");
		}

		public boolean isComposer() {
			return role != null && role.equals("Composer");
		}

		public boolean isConductor() {
			return role != null && role.equals("Conductor");
		}

		public boolean isPerformer() {
			return role != null && role.equals("Performer");
		}
	}

	static class CreatorEntry {
		public String value = "";

		public CreatorEntry() {}

		public CreatorEntry(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			value = parser.nextText();
		}
	}

	static class AuthorEntry {
		public String role;
		public String value;

		public AuthorEntry() {}

		public AuthorEntry(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			role = parser.getAttributeValue(null, "role");
			value = parser.nextText();
		}

		public boolean isComposer() {
			return role != null && role.equals("Composer");
		}
	}

	/**
	 * inferred is set by commitArtistInfo when no album artist was supplied.
	 */
	public static class MetadataBuffer {
		// collects the artist, creator and author entries of an object while it is parsed

		public ArrayList<ArtistEntry> artists = new ArrayList<ArtistEntry>();
		public ArrayList<CreatorEntry> creators = new ArrayList<CreatorEntry>();
		public ArrayList<AuthorEntry> authors = new ArrayList<AuthorEntry>();

		public boolean inferred = false;

		MetadataBuffer() {}

		public void clear() {
			artists.clear();
			creators.clear();
			authors.clear();
			inferred = false;
		}
	}

	/**
	 * Example: artist "A", artist role Composer "C1" and Composer "C2", with no AlbumArtist, give
	 * composer "C1, C2", artist "A" and an inferred album artist "A". With only a creator "X",
	 * both artist and album artist become "X".
	 */
	private void commitArtistInfo(MetadataBuffer buffer) {
		// Only composer and performer are reset here; artist, conductor and album artist keep any
		// earlier value, and the joins below append to it.
		_composer = null;
		_performer = null;

		for (ArtistEntry e: buffer.artists) {
			if (e.isAlbumArtist()) {
				_albumArtist = e.value;
			} else if (e.isComposer()) {
				if (_composer == null)
					_composer = e.value;
				else
					_composer = _composer + ", " + e.value;
			} else if (e.isPerformer()) {
				if (_performer == null)
					_performer = e.value;
				else
					_performer = _performer + ", " + e.value;
			} else if (e.isConductor()) {
				if (_conductor == null)
					_conductor = e.value;
				else
					_conductor = _conductor + ", " + e.value;
			} else if (e.isArtistRole()) {
				if (_artist == null)
					_artist = e.value;
				else
					_artist = _artist + ", " + e.value;
			}
		}

		// An author with role Composer is a fallback used only when no artist entry named a
		// composer, and only the first such author counts.
		if (_composer == null) {
			for (AuthorEntry a: buffer.authors) {
				if (a.isComposer()) {
					_composer = a.value;
					break;
				}
			}
		}

		// Any composer containing "Unknown" anywhere is discarded.
		if (_composer != null && _composer.contains("Unknown"))
			_composer = null;

		// A missing artist is filled from the performer first and then from the first creator.
		if (_artist == null && _performer != null)
			_artist = _performer;

		if (_artist == null && buffer.creators.isEmpty() == false)
			_artist = buffer.creators.get(0).value;

		// The fallback chain ends in "", so the album artist is never null after commit. The
		// inferred flag keeps serialize from writing it back as if it had been given.
		if (_albumArtist == null) {
			_isInferredAlbumArtist = true;
			buffer.inferred = true;
			_albumArtist = _artist;
			if (_albumArtist == null)
				_albumArtist = _composer;
			if (_albumArtist == null)
				_albumArtist = _performer;
			if (_albumArtist == null)
				_albumArtist = "";
		}

		// May set the artist to "" when no name was found at all.
		if (_artist == null)
			_artist = _albumArtist;

		// A composer equal to the artist is dropped so the same name is not reported twice.
		if (_artist != null && _artist.equals(_composer)) {
			_composer = null;
		}

	}

	/**
	 * Artist folding runs only for items and music-album containers; other containers leave the
	 * buffer unread.
	 */
	public void commit(MetadataBuffer buffer) {
		if (isItem() || _upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
			commitArtistInfo(buffer);
		}
	}
	
	/** Album artist for the object */
	protected String _albumArtist;

	/** Single performer for the object */
	protected String _performer;


	/** Single composer for the object */
	protected String _composer;

    /** Single conductor for the object */
    protected String _conductor;
	
	/** Whether the album artist was inferred rather than given in the metadata */
	protected boolean _isInferredAlbumArtist = false;
	
	/** Representation of the Publisher property from DC namespace. */
	protected String _publisher;
	
	/** The description of the object */ 
	protected String _description;

	protected String _longDescription;

	/** The reference parent of this object */
	protected DIDLContainer _parent = null;
	
	/**
	 * Set only by setAlbumArtURIFailed and never cleared here.
	 */
	private boolean _albumArtURIFailed = false;
	
	/**
	 * Rank of the URI held in _albumArtURI; -1 ranks below every profile. A URI with no recognised
	 * profile ranks 100, above any sized one, so it replaces them.
	 */
	private int           _albumArtURIProfileId = -1;
	public static int AA_PROFILE_TN = 0;
	public static int AA_PROFILE_SM = 1;
	public static int AA_PROFILE_MED = 2;
	public static int AA_PROFILE_LRG = 3;
	public static int AA_PROFILE_UNKNOWN = 100;

	/**
	 * Matches on suffix only, for example "JPEG_MED" gives AA_PROFILE_MED; null, empty or
	 * unmatched ids give AA_PROFILE_UNKNOWN.
	 */
	private static int getAAProfile(String profileID) {
		if (!StringUtils.isEmpty(profileID)) {

			if (profileID.endsWith("_TN"))
				return AA_PROFILE_TN;
			if (profileID.endsWith("_SM"))
				return AA_PROFILE_SM;
			if (profileID.endsWith("_MED"))
				return AA_PROFILE_MED;
			if (profileID.endsWith("_LRG"))
				return AA_PROFILE_LRG;
		}
		return AA_PROFILE_UNKNOWN;
	}
	
	/**
	 * Retrieves the identifier for this object
	 * 
	 * @return The Identifier for this object
	 */
	public String getId() {
		return _id;
	}
	
	/**
	 * Retrieves the class identifier for this object
	 * 
	 * @return The DIDL-Lite classification of this object
	 */
	public int getUpnpClassId() {
		return _upnpClassId;
	}

	public int getIconUpnpClassId() {
		if (_iconUpnpClassId != INVALID_CLASS_ID)
			return _iconUpnpClassId;
		else
			return _upnpClassId;
	}

	/**
	 * Containers use the exact-match table and default to CONTAINER. Items match by prefix, so
	 * "object.item.audioItem.musicTrack" gives ITEM_MUSIC. Unmatched item strings give ITEM,
	 * except "dummy", which gives INVALID_CLASS_ID.
	 */
	private int getClassIdFromString(String upnpClass) {
		if (isContainer()) {
			Integer classInt = _toContainerUpnpClassId.get(upnpClass);
			if (classInt == null) {
				classInt = CONTAINER;
			}
			return classInt;
		} else {
			if (upnpClass.startsWith("object.item.audioItem")) {
				return ITEM_MUSIC;
			}
			else if (upnpClass.startsWith("object.item.videoItem")) {
				return ITEM_VIDEO;
			}
			else if (upnpClass.startsWith("object.item.imageItem")) {
				return ITEM_IMAGE;
			} else if (upnpClass.equals("dummy")) {
				log.warning("skipping item with invalid class: " + upnpClass);
				return INVALID_CLASS_ID;
			}
			else {
				log.warning("getClassIdFromString: unmanaged class id: " + upnpClass);
				return ITEM;
			}
		}
	}

	/**
	 * For items the string is chosen from _upnpClassId, not from the argument. For containers, an
	 * id missing from the table returns null.
	 */
	private String getClassStringFromId(int classId) {
		if (isContainer()) {
			return _toContainerUpnpClassString.get(classId);
		} else {
			if (_upnpClassId == ITEM_MUSIC){
				return "object.item.audioItem.musicTrack";
			} else if (_upnpClassId == ITEM_VIDEO) {
				return "object.item.videoItem";
			} else if (_upnpClassId == ITEM_IMAGE) {
				return "object.item.imageItem";
			} else {
				return "object.item";
			}
		}
    }
    
    /**
     * Retrieves the long description for this item
     * 
     * @return The description of this item
     */
    public String getLongDescription()
    {
        return _longDescription;
    }
    
    /**
     * Retrieves the title for this object
     * 
     * @return The Title for this object
     */
    public String getTitle() {
        return _title;
    }

    /**
     * Retrieves the artist for this object
     * 
     * @return The Artist for this object
     */
    public String getArtist() {
        return _artist;
    }

	/**
     * Retrieves the album artist for this object
     * 
     * @return The Album Artist for this object
     */
	public String getAlbumArtist() {
		return _albumArtist;
	}

	public String getPerformer() {
		return _performer;
	}

	/**
     * Retrieves the composer for this object
     * 
     * @return The Composer for this object
     */
	public String getComposer() {
		return _composer;
	}

    /**
     * Retrieves the conductor for this object
     *
     * @return The Conductor for this object
     */
	public String getConductor() {
		return _conductor;
	}

	/**
     * Retrieves the year for this object
     * 
     * @return The Year for this object
     */
	public Integer getYear() {
		return _year;
	}

	/**
     * Retrieves the album art URI for this object
     * 
     * @return The Album Art URI for this object
     */
	public String getAlbumArtURI() {
		return _albumArtURI;
	}
	
	public void setAlbumArtURI(String aaURI) {
		_albumArtURI = aaURI;
	}

	public void setAlbumArtURIThumbnail(String aaURI) {
		_albumArtURIThumbnail = aaURI;
	}

	public void setAlbumArtURIThumbnail(String aaURI, boolean isJpeg) {
		_albumArtURIThumbnail = aaURI;
		_isAlbumArtURIThumbnailJPEG = isJpeg;
	}

	/**
     * Retrieves the parent of this object if it exists
     * 
     * @return The parent DIDLContainer of this object
     */
    public DIDLContainer getParent()
    {
		return _parent;
	}
	
	public void setParent(DIDLContainer parent) {
        _parent = parent;
	}
	
    /**
     * Retrieves the parent ID of this object
     * 
     * @return The Identifier for this object's parent
     */
    public String getParentId()
    {
        return _parentID;
    }
    
	public void setParentId(String parentId) {
        _parentID = parentId;
	}
	
	/**
     * Retrieves the description for this object
     * 
     * @return The Description of this object
     */
    public String getDescription()
    {
        return _description;
    }
	
    /**
     * Retrieves the aggregated description for this object
     * 
     * @return The description and long description of this object
     */
    public String getAggregatedDescription()
    {
		// Examples: description "A" with long description "B" gives "A<br><br>B"; a long
		// description equal to the description gives just "A"; both null gives "".
		String longDesc = getDescription();
        String desc = "";
        if (longDesc != null)
            desc += getDescription();

	    longDesc = getLongDescription();
	    if (longDesc != null && !longDesc.equals(desc)) {
		    if (!StringUtils.isEmpty(desc))
 		        desc += "<br><br>";		   
			desc += longDesc;
			}
		return desc;
	}

	
	/**
     * Retrieves the genre for this object; separates multiple genres by "; "
     * 
     * @return The genre of the object.  
     */
    public String getGenre()
    {
		return _genre;
    }
	
    /**
     * Tells whether the album art URI of this object was marked as failed
     *
     * @return True if the album art URI was marked as failed.
     */
    public boolean getAlbumArtURIFailed()
    {
		return _albumArtURIFailed;
    }
    
    /**
     * Retrieves the publisher for this object
     * 
     * @return The Publisher of this item
     */
    public String getPublisher()
    {
		return _publisher;
	}
	
    /**
     * Tests if this object is a container or not
     * 
     * @return true if this object acts as a container for other objects
     */
    public boolean isContainer()
    {
		return false;
	}
	
    /**
     * Tests if this object represents an item or not
     * 
     * @return true if this object represents an item
     */
    public boolean isItem()
    {
		return !isContainer();
	}
    
    public boolean isAudio()
    {
		return _upnpClassId == ITEM_MUSIC;
	}

	public boolean isImage()
    {
		return _upnpClassId == ITEM_IMAGE;
	}

	public boolean isAudioOrVideo()
    {
		return isAudio() || isVideo();
	}

    public boolean isVideo()
    {
		return _upnpClassId == ITEM_VIDEO;
	}
	
	public boolean isUnknownTitle()
    {
		return _title.equals(UNKNOWN_TITLE);
	}
		
	public boolean isTidalMaster() {
		return _tidalMetadata != null && _tidalMetadata.master;
	}

	public boolean isUnknownArtist()
    {
		// UNKNOWN_ARTIST is "", so the length test and the equals test catch the same case.
		return _artist == null || _artist.length() == 0 || _artist.equals(UNKNOWN_ARTIST);
	}
	
	public boolean isDefinedMusicItem() {
		// The NullItem sentinel is excluded by identity before the class, artist and title checks.
		return (this != DIDLItem.NullItem && _upnpClassId == ITEM_MUSIC && !isUnknownArtist() && ! isUnknownTitle());
	}
   
	public boolean isPlayable()
    {
		return true;
	}
	
	public boolean isInferredAlbumArtist() 
	{
		return _isInferredAlbumArtist;
	}
	
    public boolean hasAlbumArtURIThumbnail()
    {
    	return _albumArtURIThumbnail != null;
    }

	/**
     * Retrieves the Album Art URI Thumbnail for this object
     *
     * @return The lowest resolution Album Art URI for this object
     */
    public String getAlbumArtURIThumbnail() {
    	return _albumArtURIThumbnail;
    }

	@Override
	public String toString() {
		return _title;
	}

    public String getQobuzWork() {
		return _qobuzWorkMetadata == null ? null : _qobuzWorkMetadata.work;
	}

	public QobuzMetadata getQobuzMetadata() {
		return _qobuzMetadata;
	}

	/**
	 * Each of these falls back to the other URI, so either one returns null only when both are
	 * null.
	 */
	public String getLowestResolutionAlbumArtURI() {
		return _albumArtURIThumbnail != null ? _albumArtURIThumbnail : _albumArtURI;
	}

	public String getHighestResolutionAlbumArtURI() {
		return _albumArtURI != null ? _albumArtURI : _albumArtURIThumbnail;
	}

	public boolean isAlbumArtURIThumbnailJPEG() {
		return _isAlbumArtURIThumbnailJPEG;
	}

	/**
	 * Skips one text event, such as whitespace between elements. Anything other than a start or
	 * end tag after that, for example the end of the document, throws.
	 */
	private int nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.next();
		if (event == XmlPullParser.TEXT)
			event = parser.next();
		
        if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
            throw new XmlPullParserException("expected start or end tag", parser, null);
        }		
        return event;
	}
	
	protected void handleAttributes(XmlPullParser parser) {
		_id = parser.getAttributeValue(null, "id");
		if (_id == null)
			_id = UNKNOWN_ID;
		_parentID = parser.getAttributeValue(null, "parentID");
		if (_parentID == null)
			_parentID = UNKNOWN_ID;
	}

	/**
	 * Returns whether the app id was recognised; handleTag ignores the result and skips the desc
	 * either way.
	 */
	protected boolean handleDescTag(XmlPullParser parser, String appID) throws XmlPullParserException, IOException {
		if ("qobuz".equals(appID)) {
			_qobuzMetadata = new QobuzMetadata(parser);
			return true;
		}
		else if ("qobuz2".equals(appID)) {
			_qobuzWorkMetadata = new QobuzWorkMetadata(parser);
			return true;
		}
		else if (TidalMetadata.serviceName.equals(appID)) {
			_tidalMetadata = new TidalMetadata(parser);
			return true;
		}

		return false;
	}

	/**
	 * Each branch must leave the parser on the element's end tag, which nextText does, so that
	 * parse's loop can advance. Returning false tells parse to skip the element.
	 */
	protected boolean handleTag(XmlPullParser parser, MetadataBuffer buffer) throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (name.equals("class")) {
			_upnpClassId = getClassIdFromString(parser.nextText());
		} else if (name.equals("title")) {
			String s = parser.nextText();
			if (s.length() > 0) // careful not to cancel valid str with empty one
				_title = s;
		} else if (name.equals("albumArtURI")) {
			String profileID = parser.getAttributeValue(null, "profileID");

			// The URL constructor serves only as a syntax check; a malformed URI is logged and
			// dropped. Example: "JPEG_TN" first sets both main and thumbnail; a later "JPEG_LRG"
			// (rank 3 > 0) replaces only the main URI.
			String aaURI = parser.nextText().trim();

			if (aaURI.length() > 0) {
				try {
					new URL(aaURI);

					int profileId = getAAProfile(profileID);
					if (_albumArtURI == null || profileId > _albumArtURIProfileId) {
						_albumArtURI = aaURI;
						_albumArtURIProfileId = profileId;
					}

					if (_albumArtURIThumbnail == null && profileId == AA_PROFILE_TN) {
						// Any thumbnail profile other than exactly "JPEG_TN", such as "PNG_TN",
						// marks the thumbnail as not JPEG.
						_isAlbumArtURIThumbnailJPEG = "JPEG_TN".equals(profileID);
						_albumArtURIThumbnail = aaURI;
					}

				} catch (MalformedURLException e) {
					log.warning("handleTag: invalid URL: " + e);
				}
			}

		} else if (name.equals("albumArtist")) {
			// Stored as an AlbumArtist-role entry so commitArtistInfo treats it like the artist
			// tags; empty text is ignored.
			String s = parser.nextText();
			if (s.length() > 0)
				buffer.artists.add(new ArtistEntry("AlbumArtist", s));
		} else if (name.equals("artist")) {
			buffer.artists.add(new ArtistEntry(parser));
		} else if (name.equals("creator")) {
			buffer.creators.add(new CreatorEntry(parser));
		} else if (name.equals("author")) {
			buffer.authors.add(new AuthorEntry(parser));
		} else if (name.equals("genre")) {
			if (_genre.length() == 0)
				_genre = parser.nextText();
			else
				_genre += "; " + parser.nextText(); // put multiple genres in

		} else if (name.equals("creator")) {
			_creator = parser.nextText();
			if (_creator != null && !_creator.startsWith("http://"))
				_creator = null;
		} else if (name.equals("date")) {
			String s = parser.nextText();
			if (s.length() > 0) {
				_date = s;
				// The year comes from the first four characters, so "1999-05-01" gives 1999. A
				// non-numeric prefix is ignored silently and leaves _year unchanged.
				if (_date.length() >= 4) {
					try {
						_year = Integer.parseInt(_date.substring(0, 4));
					} catch (NumberFormatException e) {

					}
				}
			}
		}  else if (name.equals("publisher")) {
			String s = parser.nextText();
			if (s.length() > 0)
				_publisher = s;
		} else if (name.equals("description")) {
			_description = parser.nextText();
		} else if (name.equals("longDescription")) {
			_longDescription = parser.nextText();
		} else if (name.equals("desc")) {
			// The handler reads what it needs, then skipElement consumes the rest of the desc,
			// whether or not the id was known.
			String appID = parser.getAttributeValue(null, "id");
			this.handleDescTag(parser, appID);
			XmlUtils.skipElement(parser, "desc");
		} else {
			return false;
		}
		return true;
	}


	/**
	 * Requires a start tag in the DIDL-Lite namespace named endTag and reads children until the
	 * matching end tag. Commit runs before the closing require, so the buffer is folded only after
	 * every child was seen.
	 */
	protected void parse(XmlPullParser parser, MetadataBuffer buffer, String endTag) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", endTag);
		handleAttributes(parser);
				
		while(nextTag(parser) == XmlPullParser.START_TAG) {
			if (!handleTag(parser, buffer)) {
				// no need to throw an exception, just skip unknown elements
				XmlUtils.skipElement(parser, parser.getName());
			}
		}

		commit(buffer);
		parser.require(XmlPullParser.END_TAG, "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", endTag);
	}

	/**
	 * Empty names are omitted, and the role attribute is written only when non-empty.
	 */
	private void serializeArtist(XmlSerializer serializer, String role, String artist) throws Exception {
        if (XmlUtils.isEmpty(artist))
            return;

        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
        if (role != null && role.length() > 0)
            serializer.attribute(null, "role", XmlUtils.escape(role));
        serializer.text(XmlUtils.escape(artist));
        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "artist");
    }

	/**
	 * Writes attributes first, so the caller must have just opened the enclosing element, because
	 * XmlSerializer accepts attributes only directly after startTag. A null options object
	 * includes all extended and app metadata.
	 */
	public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions options) throws Exception
    {
        serializer.attribute(null, "id", XmlUtils.escape(_id));
        serializer.attribute(null, "parentID", XmlUtils.escape(_parentID));
        serializer.attribute(null, "restricted", "1");

        XmlUtils.writeElement(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/",
                "class", getClassStringFromId(_upnpClassId));

		XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
				"title", XmlUtils.escape(_title));

        // Falls back to the artist when no creator is held.
        XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
                "creator", XmlUtils.escape(_creator != null ? _creator : _artist));

        serializeArtist(serializer, null, _artist);
		if (options == null || options.includeExtendedMetadata) {
			serializeArtist(serializer, "Composer", _composer);
			serializeArtist(serializer, "Conductor", _conductor);
			serializeArtist(serializer, "Performer", _performer);

			// An inferred album artist is left out, so a later parse infers it again rather than
			// reading it back as given.
			if (!_isInferredAlbumArtist)
				serializeArtist(serializer, "AlbumArtist", _albumArtist);

			XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
					"publisher", XmlUtils.escape(_publisher));
		}

		// The main URI takes its profileID from options when one is given. The thumbnail below
		// always gets JPEG_TN or PNG_TN, so a URI held in both fields is written twice.
		if (! XmlUtils.isEmpty(_albumArtURI)) {
			serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
			if (options != null && options.albumArtProfileId != null)
				serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", options.albumArtProfileId);
			serializer.text(XmlUtils.escape(_albumArtURI));
			serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
        }

		if (! XmlUtils.isEmpty(_albumArtURIThumbnail)) {
			serializer.startTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
			if (_isAlbumArtURIThumbnailJPEG)
				serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "JPEG_TN");
			else
				serializer.attribute("urn:schemas-dlna-org:metadata-1-0/", "profileID", "PNG_TN");
			serializer.text(XmlUtils.escape(_albumArtURIThumbnail));
			serializer.endTag("urn:schemas-upnp-org:metadata-1-0/upnp/", "albumArtURI");
		}

		XmlUtils.writeElement(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/",
                "genre", XmlUtils.escape(_genre));

        XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
                "date", XmlUtils.escape(_date));

		XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
				"description", XmlUtils.escape(_description));

		XmlUtils.writeElement(serializer, "http://purl.org/dc/elements/1.1/",
				"longDescription", XmlUtils.escape(_longDescription));

		// App desc blocks are written in a fixed order, each only when it was parsed.
		if (options == null || options.includeAppMetadata) {
			if (_qobuzMetadata != null)
			    _qobuzMetadata.serialize(serializer);

			if (_qobuzWorkMetadata != null)
			    _qobuzWorkMetadata.serialize(serializer);

			if (_tidalMetadata != null)
			    _tidalMetadata.serialize(serializer);
		}
    }

	public void setId(String id) {
		_id = id;
	}

	public void setUpnpClassId(int cid) {
		_upnpClassId = cid;
	}

	public void setIconUpnpClassId(int cid) {
		_iconUpnpClassId = cid;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setArtist(String artist) {
		_artist = artist;
	}

	public void setDescription(String desc) {
		_description = desc;
	}

	public void setLongDescription(String desc) {
		_longDescription = desc;
	}

	/**
	 * One-way flag; getAlbumArtURIFailed reports it, and no method here resets it.
	 */
	public void setAlbumArtURIFailed() {
		_albumArtURIFailed = true;
	}
}
