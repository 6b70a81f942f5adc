/*
 * Models one DIDL-Lite media item. It is filled from XML through parse, with handleTag and
 * handleDescTag overridden for item-specific elements, then normalized by commit, which infers the
 * UPnP class from resource MIME types, prunes resources that don't fit that class, picks album
 * art, thumbnail and subtitle URIs, and derives the album key. serialize writes the item back as
 * DIDL-Lite; toDIDL, cloneItem and toDIDLAVTransportURI build on it, and cloning is a
 * serialize-then-parse round trip. replaceIpAddress rewrites loopback or private-address URIs to
 * the host of the owning server found in a jUPnP registry.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.TimeUtils;
import app.audio.MediaFormats;
import app.audio.ImageFormats;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;

public class DIDLItem extends DIDLObject
{
	public static final String SHOUTCAST_ALBUM_NAME = "SHOUTcast";
	public static final String UNKNOWN_ALBUM = "";

	private static final Logger log = Logger.getLogger(DIDLItem.class.getName());


	/**
	 * Shared placeholder item; the static block sets its artist, title and album to empty strings
	 * so readers get "" instead of null.
	 */
	public static DIDLItem NullItem = new DIDLItem();
	static
	{
		NullItem._artist = NullItem._title = NullItem._album = "";
	}

	/**
	 * Track gain and peak read from, or written to, a desc element whose id is ID.
	 */
	public static class ReplayGainMetadata
	{
		public static String ID = "replaygain";

		public final Double trackGain;
		public final Double peakGain;

		public ReplayGainMetadata(double trackGain, double peakGain)
		{
			this.trackGain = trackGain;
			this.peakGain = peakGain;
		}


		/**
		 * Expects the next two child elements to hold track gain, then peak, in that order;
		 * element names are not checked, and text that doesn't parse ends up as null through
		 * parseDoubleOrNull.
		 */
		public ReplayGainMetadata(XmlPullParser xpp) throws XmlPullParserException, IOException
		{
			xpp.nextTag(); // skip tag
			trackGain = CommonUtils.parseDoubleOrNull(xpp.nextText());
			xpp.nextTag(); // skip tag
			peakGain = CommonUtils.parseDoubleOrNull(xpp.nextText());
		}

		/**
		 * handleDescTag drops the whole object when this is false, so a stored instance always has
		 * both values.
		 */
		public boolean hasGain()
		{
			return trackGain != null && peakGain != null;
		}

		/**
		 * Both gains must be non-null because Double.toString unboxes them; parsed instances reach
		 * here only after hasGain, and the other constructor takes primitives.
		 */
		public void serializeReplayGain(XmlSerializer serializer) throws Exception
		{
			String ns = null;
			serializer.startTag(ns, "desc");
			serializer.attribute(ns, "id", ID);
			serializer.attribute(ns, "nameSpace", "urn:schemas-bubblesoftapps-com:BubbleUPnP/");
			org.seamless.xml.XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, ns, "track_gain", Double.toString(trackGain));
			org.seamless.xml.XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, ns, "track_peak", Double.toString(peakGain));
			serializer.endTag(ns, "desc");
		}
	}

	protected String _subtitleURI;

	protected String _album;
	/**
	 * commit replaces this with null for an unknown album or with an MD5 hash of the album name.
	 */
	protected String _albumKey = UNKNOWN_ALBUM;
	/**
	 * -1 means no track number: handleTag maps negative values to -1, and serialize omits the
	 * element when it is -1.
	 */
	protected int _originalTrackNumber = -1;
	protected ArrayList<Resource> _resources = new ArrayList<Resource>();
	/**
	 * Not part of the DIDL output, so cloneItem copies it by hand after the round trip.
	 */
	protected long _trackId = -1;
	/**
	 * UDN of the serving device; replaceIpAddress looks it up in the registry.
	 */
	protected String _ownerUdn;
	private ReplayGainMetadata _replayGainMetadata;

	public DIDLItem() {};

	public DIDLItem(XmlPullParser xpp, MetadataBuffer metadataBuffer) throws XmlPullParserException, IOException
	{
		parse(xpp, metadataBuffer, "item");
	}


    /**
     * A null buffer is replaced by a fresh one. Class inference runs before super.commit, so
     * super.commit sees the inferred class id rather than plain ITEM.
     */
    @Override
	public void commit(MetadataBuffer metadataBuffer)
	{
    	if (metadataBuffer == null)
    		metadataBuffer = new MetadataBuffer();

		if (_upnpClassId == ITEM)
			inferClassIdFromMimeType();

		super.commit(metadataBuffer);

		// For example, a music item with an audio res and a "http-get:*:image/jpeg:*" res loses
		// the image res, and that res's URI becomes album art if none was set.
		if (_upnpClassId != ITEM && _upnpClassId != ITEM_IMAGE)
		{
			// image resources on a non-image item: use the first one as album art and remove them all
			Iterator<Resource> it = _resources.iterator();
			List<Resource> bogusResources = new ArrayList<Resource>();
			Resource candidateAlbumArtResource = null;

			while (it.hasNext())
			{
				Resource res = it.next();

				String protocolInfoStr = res.getProtocolInfo();

				if (protocolInfoStr == null)
					continue;

				if (protocolInfoStr.startsWith("http-get:*:image/"))
				{
					bogusResources.add(res);

					if (candidateAlbumArtResource == null)
						candidateAlbumArtResource = res;
				}
			}

			if (candidateAlbumArtResource != null && _albumArtURI == null)
				_albumArtURI = candidateAlbumArtResource.getURI();

			// Removal happens in a second loop because removing from _resources while its iterator
			// is running would throw ConcurrentModificationException.
			it = bogusResources.iterator();
			while (it.hasNext())
			{
				Resource res = (Resource) it.next();
				_resources.remove(res);
				log.warning("removed bogus resource: " + res.getProtocolInfo());
			}
		}

		// Image items keep only resources whose lowercased content format is an image MIME type; a
		// resource whose protocol info fails to parse is dropped, because the catch skips the add.
		if (_upnpClassId == ITEM_IMAGE)
		{
			ArrayList<Resource> imageResources = new ArrayList<Resource>();

			// keep only resources with an image content format
			for (Resource res : _resources)
			{
				try {
					ProtocolInfo2 pi2 = new ProtocolInfo2(res.getProtocolInfo());
					String contentFormat = pi2.getContentFormat();
					if (contentFormat == null)
						continue;
					contentFormat = contentFormat.toLowerCase(Locale.ROOT);
					if (ImageFormats.isImageMimeType(contentFormat))
						imageResources.add(res);
				} catch (ProtocolInfoException ignored) {}
			}

			_resources = imageResources;

			if (!_resources.isEmpty())
			{
				if (_albumArtURI == null)
				{
					// Sorting a copy keeps _resources in document order. The art is the first
					// entry in IMAGE_WIDTH_COMPARATOR order whose width is non-zero, or the first
					// sorted entry when every width is 0.
					List<Resource> sortedResources = new ArrayList<Resource>(_resources);
					Collections.sort(sortedResources, Resource.IMAGE_WIDTH_COMPARATOR);
					Resource lowestResResource = sortedResources.get(0);
					Resource albumArtResource = lowestResResource;
					for (Resource resource : sortedResources)
					{
						if (resource.getResolutionWidth() != 0)
						{
							albumArtResource = resource;
							break;
						}
					}
					_albumArtURI = albumArtResource.getURI();
				}
				if (_albumArtURIThumbnail == null)
				{
					// The first resource in list order that carries JPEG_TN or PNG_TN becomes the
					// thumbnail, and the flag records which of the two it was.
					for (Resource res : _resources)
					{
						String protocolInfoStr = res.getProtocolInfo();
						if (protocolInfoStr == null)
							continue;
						if (protocolInfoStr.contains("JPEG_TN"))
						{
							_albumArtURIThumbnail = res.getURI();
							_isAlbumArtURIThumbnailJPEG = true;
							break;
						} else if (protocolInfoStr.contains("PNG_TN"))
						{
							_albumArtURIThumbnail = res.getURI();
							_isAlbumArtURIThumbnailJPEG = false;
							break;
						}
					}
				}
			}
		} else if (_upnpClassId == ITEM_VIDEO)
		{
			commitSubtitleURI();
		}

		_resources.trimToSize();

		if (_resources.isEmpty())
			log.warning("item has no resource: " + _title);

		// A literal "?" album is treated as missing.
		if ("?".equals(_album))
			_album = null;

		// Album "Blue" with album artist "X" hashes "BlueX", or only "Blue" when the buffer is
		// marked inferred. A null album artist concatenates as "null".
		if (_album == null)
		{
			_album = UNKNOWN_ALBUM;
			_albumKey = null;
		}
		else if (metadataBuffer.inferred)
			_albumKey = TimeUtils.md5(_album);
		else
			_albumKey = TimeUtils.md5(_album + _albumArtist);
	}


	private void commitSubtitleURI()
	{
		if (_subtitleURI != null)
			return;

    	for (Resource res : _resources)
    	{
    		String protocolInfo = res.getProtocolInfo();
    		if (protocolInfo == null)
    			continue;

    		try {
				ProtocolInfo2 protoInfo2 = new ProtocolInfo2(protocolInfo);

				String contentFormat = protoInfo2.getContentFormat();

				if (contentFormat.startsWith("text/") || contentFormat.equals("smi/caption") ||
					contentFormat.equals("application/x-srt"))
				{
					_subtitleURI = res.getURI();
					break;
				}
			} catch (ProtocolInfoException e) {}
    	}
    }

	/**
	 * A fresh commit leaves album as UNKNOWN_ALBUM, album key null, and logs the no-resource
	 * warning.
	 */
	public static DIDLItem createEmptyItem()
	{
		DIDLItem item = new DIDLItem();
		MetadataBuffer metadataBuffer = new MetadataBuffer();
		item.commit(metadataBuffer);
		return item;
	}

	/**
	 * Returns null when the DIDL has no items; otherwise the first item is cast to DIDLItem.
	 */
	public static DIDLItem fromDIDL(String didl) throws Exception
	{
		DIDLLite didllite = DIDLLite.create(didl);

		if (didllite.getItems().isEmpty())
			return null;

		return (DIDLItem) didllite.getItems().get(0);
	}


	public void addResource(Resource resource)
	{
		_resources.add(resource);
	}

	/**
	 * Fields that serialize does not write (_trackId, _parent) are copied after parsing. A clone
	 * whose DIDL differs from the original's is only logged and is still returned.
	 */
	public DIDLItem cloneItem() throws Exception
	{
		String signature = toDIDL(null);

		DIDLItem clonedItem = fromDIDL(signature);

		if (clonedItem == null)
			throw new Exception("cannot clone didl object");

		clonedItem._trackId = _trackId;
		clonedItem._parent = _parent;

		if (!clonedItem.toDIDL(null).equals(toDIDL(null)))
		{
			log.warning("cloned item different from original");
			log.warning(String.format("clone: %s", clonedItem.toDIDL(null)));
			log.warning(String.format("original: %s", toDIDL(null)));
		}
		return clonedItem;
	}

	/**
	 * Calls equals on the argument, so a resource with a null URI is skipped without error, but a
	 * null argument throws.
	 */
	public Resource findResource(String URI)
	{
		for (Resource res : getResources())
		{
			if (URI.equals(res.getURI()))
				return res;
		}

		return null;
	}

	public String getAlbum()
	{
		return _album;
	}

	public String getAlbumKey() {
		return _albumKey;
	}

	/**
	 * Channel count, duration and first URI all come from the first resource only.
	 */
	public Long getChannelCount() {
		if (_resources.isEmpty())
			return null;
		return _resources.get(0).getNrAudioChannels();
	}

	public long getDuration()
	{
		if (_resources.isEmpty())
			return 0;

		return _resources.get(0).getDuration();
	}

	public String getDurationString()
	{
		long duration = getDuration();

		// A duration of 0 is treated as unknown and shown as an empty string.
		if (duration == 0)
		{
			return "";
		}

		return TimeUtils.formatDuration(duration);
	}

	public String getFirstURI()
	{
		if (_resources.isEmpty())
			return "";

		return _resources.get(0).getURI();
	}

	/**
	 * The key concatenates title, album artist, artist, album, track number and the first
	 * resource's duration; null fields appear as "null".
	 */
	public int getHashCode()
	{
		String key = _title + _albumArtist + _artist + _album + _originalTrackNumber;

		if (!_resources.isEmpty())
			key = key + _resources.get(0).getDuration();

		return key.hashCode();
	}

	public int getOriginalTrackNumber() {
		return _originalTrackNumber;
	}

	public String getOwnerUdn() {
		return _ownerUdn;
	}

	public ReplayGainMetadata getReplayGainMetadata() {
		return _replayGainMetadata;
	}

	/**
	 * Unlike findResource, this calls equals on each resource's URI, so a null argument simply
	 * matches nothing.
	 */
	public Resource getResourceFromURI(String URI)
	{
		for (Resource resource : _resources)
		{
			if (resource.getURI().equals(URI))
			{
				return resource;
			}
		}

		return null;
	}

	/**
	 * Returns the live list, so changes made by callers affect this item.
	 */
	public List<Resource> getResources()
	{
		return _resources;
	}

	public String getSubtitleURI() {
		return _subtitleURI;
	}

	public long getTrackId()
	{
		return _trackId;
	}

	/**
	 * Base handling goes first. For subtitles-support, only a first child named subtitle with
	 * subtitleFileType "srt" and non-empty text sets the subtitle URI; any other content is still
	 * reported as handled.
	 */
	@Override
	protected boolean handleDescTag(XmlPullParser xpp, String tag) throws XmlPullParserException, IOException
	{
		if (super.handleDescTag(xpp, tag))
			return true;

		if ("subtitles-support".equals(tag))
		{
			xpp.nextTag(); // skip subtitles-support
			String name = xpp.getName();

			if (!name.equals("subtitle"))
				return true;

			String fileType = xpp.getAttributeValue(null, "subtitleFileType");

			if ("srt".equals(fileType))
			{
				String subtitleURI = xpp.nextText();
				if (subtitleURI.length() > 0)
					_subtitleURI = subtitleURI;
			}
			return true;
		} else if (ReplayGainMetadata.ID.equals(tag))
		{
			_replayGainMetadata = new ReplayGainMetadata(xpp);
			if (!_replayGainMetadata.hasGain())
				_replayGainMetadata = null;
			return true;
		}

		return false;
	}

	/**
	 * Base tags take priority. An empty album is ignored, and an unparsable track number keeps the
	 * previous value and logs a warning. A res with an unsupported URI is skipped, and an empty
	 * CaptionInfoEx leaves the subtitle unchanged.
	 */
	@Override
	protected boolean handleTag(XmlPullParser xpp, MetadataBuffer metadataBuffer) throws XmlPullParserException, IOException
	{
		if (super.handleTag(xpp, metadataBuffer))
			return true;

		String name = xpp.getName();
		String value;

		if (name.equals("album"))
		{
			value = xpp.nextText();

			if (value.length() > 0)
				_album = value;
		}
		else if (name.equals("originalTrackNumber"))
		{
			value = xpp.nextText();
			try
			{
				_originalTrackNumber = Integer.parseInt(value);

				if (_originalTrackNumber < 0)
					_originalTrackNumber = -1; // unavailable
			}
			catch (NumberFormatException ignored)
			{
				log.warning("cannot parse track number: " + value);
			}
		}
		else if (name.equals("res"))
		{
			try {
				_resources.add(new Resource(xpp));
			} catch (Resource.UnsupportedUriException e) {
				log.warning("skipping unsupported resource: " + e.getMessage());
			}
		} else if (name.equals("ownerUdn"))
		{
			_ownerUdn = xpp.nextText();
		} else if (name.equals("CaptionInfoEx"))
		{
			String captionInfoExValue = xpp.nextText();
			if (captionInfoExValue.length() > 0)
				_subtitleURI = captionInfoExValue;
		} else
			return false;

		return true;
	}

	/**
	 * The first resource whose content format matches decides the class, checking audio before
	 * video before image. Resources whose protocol info fails to parse are skipped, and no match
	 * leaves ITEM.
	 */
	public void inferClassIdFromMimeType()
	{
		for (Resource resource : _resources)
		{
			try {
				ProtocolInfo2 pi2 = new ProtocolInfo2(resource.getProtocolInfo());
				String contentFormat = pi2.getContentFormat();
				if (AudioFormats.isKnownMime(contentFormat))
				{
					_upnpClassId = ITEM_MUSIC;
					return;
				} else if (MediaFormats.isVideoMimeType(contentFormat))
				{
					_upnpClassId = ITEM_VIDEO;
					return;
				} else if (ImageFormats.isImageMimeType(contentFormat))
				{
					_upnpClassId = ITEM_IMAGE;
					return;
				}
			} catch (ProtocolInfoException ignored) {}
		}

		_upnpClassId = ITEM;
	}

	/**
	 * An explicit track number wins; otherwise the number is parsed from the title, and -1 means
	 * neither source gave one.
	 */
	public int inferTrackNumber()
	{
		if (_originalTrackNumber != -1)
			return _originalTrackNumber;

		Integer didlTrackNum = DIDLUtils.parseTrackNumber(_title);
		if (didlTrackNum == null)
			return -1;

		return didlTrackNum;
	}

	/**
	 * A music item is playable unless its id ends with "unplayable_item"; any other item is
	 * playable only when it is a video or an image.
	 */
	@Override
	public boolean isPlayable()
	{
		if (_upnpClassId != ITEM_MUSIC || _id.endsWith("unplayable_item"))
			return _upnpClassId == ITEM_VIDEO || _upnpClassId == ITEM_IMAGE;

		return true;
	}

	public boolean isSHOUTcast()
	{
		// Both capitalizations count as SHOUTcast.
		return SHOUTCAST_ALBUM_NAME.equals(_album) || "Shoutcast".equals(_album);
	}

	public boolean isUnknownAlbum()
	{
		return _album == null || _album.equals(UNKNOWN_ALBUM);
	}

	/**
	 * Keeps protocol, port and file (path plus query) and swaps only the host; URL.getFile omits
	 * any fragment. Malformed input is returned unchanged.
	 */
	private static String replaceURLHost(String URI, String host)
	{
		try {
			URL url = new URL(URI);
			return new URL(url.getProtocol(), host, url.getPort(), url.getFile()).toString();
		} catch (MalformedURLException e) {
			log.warning("replaceURLHost failed: " + e);
			return URI;
		}
	}


	private boolean isReplaceableURI(String URI)
	{
		if (URI == null)
			return false;

		try {
			URI uri = new URI(URI);

			if (uri.getScheme() != null && uri.getScheme().startsWith("http"))
			{
				String host = new URI(URI).getHost();
				if ("127.0.0.1".equals(host) || CommonUtils.isPrivateIp(host))
					return true;
			}
			return false;
		} catch (Exception e) {
			log.severe("Bad URI: " + e);
		}
		return false;
	}

	/**
	 * Each missing link (owner UDN, registered device, remote identity, descriptor URL, host) ends
	 * the method with nothing changed.
	 */
	public void replaceIpAddress(org.jupnp.registry.Registry registry)
	{
		if (_ownerUdn == null)
			return;

		org.jupnp.model.meta.Device mediaServerDevice = registry.getDevice(UDN.valueOf(_ownerUdn), true);

		if (mediaServerDevice == null)
			return;
		// the app's own server (a LocalDevice) has no descriptor URL to take a host from
		if (!(mediaServerDevice.getIdentity() instanceof RemoteDeviceIdentity))
			return;

		RemoteDeviceIdentity deviceDetails = (RemoteDeviceIdentity) mediaServerDevice.getIdentity();

		URL descriptorURL = deviceDetails.getDescriptorURL();
		if (descriptorURL == null)
			return;

		String serverHost = descriptorURL.getHost();

		if (serverHost == null)
			return;

		// replace local or private host addresses with the media server host
		for (Resource res : _resources)
		{
			if (isReplaceableURI(res.getURI()))
				res.setURI(replaceURLHost(res.getURI(), serverHost));
		}

		if (isReplaceableURI(_albumArtURI))
			_albumArtURI = replaceURLHost(_albumArtURI, serverHost);

		if (isReplaceableURI(_albumArtURIThumbnail))
			_albumArtURIThumbnail = replaceURLHost(_albumArtURIThumbnail, serverHost);

		if (isReplaceableURI(_subtitleURI))
			_subtitleURI = replaceURLHost(_subtitleURI, serverHost);
	}

	/**
	 * Writes base fields, then album, track number and ownerUdn. A failure on ownerUdn is logged
	 * and serialization continues.
	 */
	@Override
	public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions options) throws Exception
	{
		String ns = null;

		serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
		super.serialize(serializer, options);

		org.seamless.xml.XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "album", org.seamless.xml.XmlPullParserUtils.removeInvalidXMLChars(_album));

		org.seamless.xml.XmlPullParserUtils.serializeIfNotEqual(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber", _originalTrackNumber, -1);

		try {
			org.seamless.xml.XmlPullParserUtils.serializeIfNotNullOrEmpty(serializer, ns, "ownerUdn", _ownerUdn);
		} catch (IllegalArgumentException e)
		{
			log.warning("failed to serialize ownerUdn: " + e);
		}

		// Subtitles are written when options is null or includeSearchable is set, both as
		// CaptionInfoEx and CaptionInfo, and their URI is passed to each resource.
		boolean hasSubtitles = (options == null || options.includeSearchable) && _subtitleURI != null;

		if (hasSubtitles)
		{
			ns = "http://www.sec.co.kr/";
			serializer.startTag(ns, "CaptionInfoEx");
			serializer.attribute(ns, "type", "srt");
			serializer.text(_subtitleURI);
			serializer.endTag(ns, "CaptionInfoEx");

			ns = "http://www.sec.co.kr/";
			serializer.startTag(ns, "CaptionInfo");
			serializer.attribute(ns, "type", "srt");
			serializer.text(_subtitleURI);
			serializer.endTag(ns, "CaptionInfo");
		}


		boolean foundInResources = false;
		for (Resource resource : _resources)
		{
			resource.serialize(serializer, options, hasSubtitles ? _subtitleURI : null);
			if (hasSubtitles && !foundInResources)
				foundInResources = resource.getURI().equals(_subtitleURI);
		}

		// If no resource already has the subtitle URI, an extra res is written for it, with
		// content format smi/caption when includeArtist is set and text/srt otherwise.
		if (hasSubtitles && !foundInResources)
		{
			Resource resource = new Resource(_subtitleURI);
			String contentFormat = options != null && options.includeArtist ? "smi/caption" : "text/srt";
			resource.setProtocolInfo(String.format("http-get:*:%s:*", contentFormat));
			resource.serialize(serializer, null, null);
		}

		// Replay gain is written when options is null or includeLanguage is set.
		if (_replayGainMetadata != null && (options == null || options.includeLanguage))
			_replayGainMetadata.serializeReplayGain(serializer);

		serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
	}

	public void setAlbum(String album)
	{
		_album = album;
	}

	@Override
	public void setAlbumArtURI(String albumArtURI)
	{
		_albumArtURI = albumArtURI;
	}

	public void setAlbumKey(String albumKey) {
		_albumKey = albumKey;
	}

	/**
	 * Has no effect on an item without resources.
	 */
	public void setDuration(long duration)
	{
		if (_resources.isEmpty())
			return;

		_resources.get(0).setDuration(duration);
	}

	public void setOwnerUdn(String ownerUdn) {
		_ownerUdn = ownerUdn;
	}

	/**
	 * Under a music album container with a non-empty album artist, the item takes that artist and
	 * rehashes album plus artist, whatever the buffer's inferred flag was in commit.
	 */
	@Override
	public void setParent(DIDLContainer parent)
	{
		super.setParent(parent);

		if (parent != null && parent.getUpnpClassId() == CONTAINER_ALBUM_MUSICALBUM && !org.apache.commons.lang3.StringUtils.isEmpty(parent.getAlbumArtist()))
		{
			_albumArtist = parent.getAlbumArtist();
			setAlbumKey(TimeUtils.md5(_album + _albumArtist));
		}
	}


	public void setReplayGainMetadata(double trackGain, double peakGain) {
		_replayGainMetadata = new ReplayGainMetadata(trackGain, peakGain);
	}

	/**
	 * Stores the caller's list itself, not a copy.
	 */
	public void setResources(ArrayList<Resource> resources)
	{
		_resources = resources;
	}

	public void setSHOUTcast()
	{
		_album = SHOUTCAST_ALBUM_NAME;
	}

	public void setSubtitleURI(String subtitleURI) {
		this._subtitleURI = subtitleURI;
	}

	public void setTrackId(long trackId) {
		this._trackId = trackId;
	}

	/**
	 * Wraps this item alone in a new DIDLLite document.
	 */
	public String toDIDL(DIDLLite.SerializeOptions options) throws Exception
	{
		DIDLLite didl = new DIDLLite();
		didl.addObject(this);

		return didl.serialize(options);
	}

	/**
	 * Works on a clone, so this item's resources stay untouched.
	 */
	public String toDIDL(Resource res, DIDLLite.SerializeOptions options) throws Exception
	{
		DIDLItem item = cloneItem();
		ArrayList<Resource> resources = new ArrayList<Resource>();
		resources.add(res);
		item.setResources(resources);
		return item.toDIDL(options);
	}

	/**
	 * The clone drops owner UDN and descriptions. includeIcon strips '#' from the title, the
	 * thumbnail survives only with includeAlbumArt, and album art is dropped for images or when
	 * includeTrackNumber is false.
	 */
	public String toDIDLAVTransportURI(String URI, DIDLLite.SerializeOptions options) throws Exception
	{
		DIDLItem item = cloneItem();
		item.setOwnerUdn(null);
        item.setDescription(null);
        item.setLongDescription(null);

		if (options != null && options.includeIcon)
			item.setTitle(org.apache.commons.lang3.StringUtils.remove(item.getTitle(), '#'));

		if (options == null || !options.includeAlbumArt)
			item.setAlbumArtURIThumbnail(null);

		if (isImage() || (options != null && !options.includeTrackNumber))
			item.setAlbumArtURI(null);

		// keep only the resource matching the given URI
		ArrayList<Resource> resources = new ArrayList<Resource>();
		for (Resource res : item.getResources())
		{
			if (URI.equals(res.getURI()))
			{
				resources.add(res);
				break;
			}
		}

		// When no resource matches, every resource is kept and only a warning is logged.
		if (resources.isEmpty())
		{
			log.warning("toDIDLAVTransportURI: could not find resource with URL: " + URI);
		} else
			item.setResources(resources);

		return item.toDIDL(options);
	}

	@Override
	public String toString()
	{
		return _title;
	}
}
