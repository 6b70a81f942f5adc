package com.evvera.android.bubbleupnp.mediaserver;

import android.media.MediaMetadataRetriever;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.SkyDrivePrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.SkyDriveServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.onedrive.sdk.generated.IBaseItemCollectionPage;
import com.onedrive.sdk.generated.IBaseItemRequestBuilder;
import com.onedrive.sdk.generated.IBaseSearchCollectionPage;
import com.real1.bebin2tv.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.upnp.dlna.DlnaProtocols;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.lang3.StringUtils;
import org.jupnp.protocol.sync.ReceivingActionContext;
import org.jupnp.support.contentdirectory.ContentDirectoryException;

public class OneDriveDirectory extends ContentDirectoryServiceImpl.ContainerHandler implements ContentDirectoryServiceImpl.NodeFactory {

	static private final Logger LOGGER = Logger
			.getLogger(OneDriveDirectory.class.getName());

	final ContentDirectoryServiceImpl service;
	/**
	 * Null for a folder listing; when set, browse2 searches from the drive root instead of listing
	 * containerId.
	 */
	final String searchQuery;
	
	OneDriveDirectory(String id, ContentDirectoryServiceImpl service) {
		this(id, null, service);
	}
	
	OneDriveDirectory(String id, String searchQuery, ContentDirectoryServiceImpl service) {
		super(id);
		this.searchQuery = searchQuery;
		this.service = service;	
	}

	/**
	 * Builds handlers for a given id and search query that share this service.
	 */
	@Override
	public ContentDirectoryServiceImpl.ContainerHandler create(String id, String searchQuery) {
		return new OneDriveDirectory(id, searchQuery, service);
	}
	

	/**
	 * Called only after allHaveTrackNumbers has passed, so tracks is non-empty. The stream is
	 * probed only when the first track has no album yet, and whatever values are found, plus the
	 * cover, are applied to every track.
	 */
	private void fillTrackMetadata(List<MusicTrack> tracks, ImageItem folderCoverArtItem) {
		MusicTrack track0 = tracks.get(0);
		
		String album = null, artist = null;
		String genre = null;
		String year = null;
		
		if (track0.getAlbum() == null) {
			LOGGER.info("OneDrive: extracting metadata from stream for: " + track0.getTitle());
			// The extractor is released in finally whether or not reading succeeded; a failure
			// leaves the fields null, so the tracks keep the values they had.
			MetadataExtractor extractor = AppUtils.createDefaultServerHandler();
			
			String url = track0.getFirstResource().getValue();
			
			try {
				extractor.setDataSource(url, new HashMap<String, String>());
				
				album = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);

				// The album artist is preferred, and the plain artist is the fallback.
				artist = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);					
				if (artist == null)
					artist = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				
				genre = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				year = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

			} catch (Exception e) {
				LOGGER.warning(String.format("OneDrive: cannot set data source '%s': %s", url, e));				
			} finally {
				extractor.release();
			}
		}
		
		for (MusicTrack track : tracks) {
			// Empty values are skipped so that existing per-track fields are not overwritten with
			// blanks.
			if (!StringUtils.isEmpty(album))
				track.setAlbum(album);
			if (!StringUtils.isEmpty(artist)) {
				track.setCreator(artist);
				track.setArtists(new PersonWithRole[] {new PersonWithRole(artist)});
			}
			
			if (!StringUtils.isEmpty(genre))
				track.setGenres(new String[] { genre});
			
			if (!StringUtils.isEmpty(year))
				MediaItemMetadata.addDate(track, year);
			
			// The cover URL is added as album art both directly and through the /urlthumbgen path;
			// a failure while building the thumbnail URL is only logged.
			if (folderCoverArtItem != null) {
				String coverArtUrl = folderCoverArtItem.getFirstResource().getValue();
				MediaItemMetadata.addAlbumArtUri(track, coverArtUrl, null);
				
				try {
					String iconUrl = service.makeStreamUrl(String.format("%s/%s", "/urlthumbgen", coverArtUrl));
					MediaItemMetadata.addAlbumArtUri(track, iconUrl, DLNAProfiles.PNG_TN);
				} catch (Exception e) {
					LOGGER.warning("OneDrive: failed to generate thumbnailUrl");
				}
			}
		}
	}

	/**
	 * Looks in the same listing for a sibling named withoutExtension(name) plus .srt, so movie.mkv
	 * would match movie.srt. The first match is attached as a subtitle URL served through the
	 * OneDrive stream path.
	 */
	private void addSubtitles(VideoItem videoItem, com.onedrive.sdk.extensions.Item item, List<com.onedrive.sdk.extensions.Item> items) {
		String srtName = String.format("%s.srt", CommonUtils.withoutExtension(item.name));
		
		for (com.onedrive.sdk.extensions.Item srtItem : items) {
			if (!srtName.equals(srtItem.name))
				continue;
			String href =  service.getMediaServer().buildUrl(String.format("%s/%s.srt", SkyDriveServlet.getStreamPathSegment(), 
					srtItem.id), null, "text/srt", false);
			ContentDirectoryServiceImpl.addVideoItemSubtitleURL(videoItem, href);
			break;
		}
	}
	
	/**
	 * Returns the chosen cover image, or null if there is none. A null containers list drops
	 * folders, a null tracks list skips collecting tracks, and children that toDidlObject rejects
	 * are skipped.
	 */
	private ImageItem processItems(IOneDriveClient oneDriveClient, List<com.onedrive.sdk.extensions.Item> children,
			List<Item> items, List<DIDLObject> containers,
			List<MusicTrack> tracks) {
		ImageItem folderCoverArtItem = null;
		
		for (com.onedrive.sdk.extensions.Item child : children) {
			DIDLObject didlObject = toDidlObject(oneDriveClient, child);

			if (didlObject == null)
				continue;

			if (didlObject instanceof Container) {
				if (containers != null) {
					Container container = (Container) didlObject;
					// Each subfolder gets its own handler, registered with the service, so that a
					// later browse of its id lists that folder.
					ContentDirectoryServiceImpl.ContainerHandler containerHandler = new OneDriveDirectory(
							container.getId(), service);
					service.addContainer(containers, container,
							containerHandler);
				}

			} else {
				items.add((Item) didlObject);
				if (didlObject instanceof MusicTrack) {
					if (tracks != null)
						tracks.add((MusicTrack)didlObject);
				} else if (didlObject instanceof ImageItem) {
					// Example: for images titled b, Folder, a in that order, b is taken first,
					// then Folder replaces it because a folder title wins in any case, and a
					// cannot displace Folder.
					ImageItem currentItem = (ImageItem) didlObject;
					
					// prefer an image titled "folder", else the first one by title
					if (folderCoverArtItem == null || currentItem.getTitle().toLowerCase(Locale.US).equals("folder") || 
							(!folderCoverArtItem.getTitle().toLowerCase(Locale.US).equals("folder") && Collator.getInstance().compare(currentItem.getTitle(), folderCoverArtItem.getTitle()) < 0))
						folderCoverArtItem = currentItem;
				} else if (didlObject instanceof VideoItem) {
					// Subtitles are looked up in the full raw children list, not only among the
					// converted items.
					addSubtitles((VideoItem)didlObject, child, children);
				}
			}
		}
		return folderCoverArtItem;
	}

	/**
	 * Unlike listChildren, a failure caught as ClientException is only logged. The pages gathered before it,
	 * possibly none, are returned as the result.
	 */
	private List<com.onedrive.sdk.extensions.Item> searchItems(IOneDriveClient oneDriveClient) throws ContentDirectoryException {
		List<com.onedrive.sdk.extensions.Item> fileList = new ArrayList<com.onedrive.sdk.extensions.Item>();
		
		try {
			// Thumbnails are expanded in the same request, and further pages are fetched until
			// getNextPage returns null.
			IBaseSearchCollectionPage result = oneDriveClient.getDrive().getRoot().getSearch(searchQuery).buildRequest().expand("thumbnails").get();
			fileList.addAll(result.getCurrentPage());
			while (result.getNextPage() != null) {
				result = result.getNextPage().buildRequest().get();
				fileList.addAll(result.getCurrentPage());
			}
		} catch (ClientException e) {
			LOGGER.warning("OneDrive: " + e);
		}
		
		return fileList;
	}

	/**
	 * An empty id addresses the drive root. Any ClientException becomes a CANNOT_PROCESS error, so
	 * the browse fails instead of showing a partial list.
	 */
	private List<com.onedrive.sdk.extensions.Item> listChildren(IOneDriveClient oneDriveClient, String id) throws ContentDirectoryException {
		
		IBaseItemRequestBuilder container;
		if ("".equals(id))
			container = oneDriveClient.getDrive().getRoot();
		else 
			container = oneDriveClient.getDrive().getItems(id);
		
		List<com.onedrive.sdk.extensions.Item> fileList = new ArrayList<com.onedrive.sdk.extensions.Item>();
	
		try {
			IBaseItemCollectionPage result = container.getChildren().buildRequest().expand("thumbnails").get();
			fileList.addAll(result.getCurrentPage());
			while (result.getNextPage() != null) {
				result = result.getNextPage().buildRequest().get();
				fileList.addAll(result.getCurrentPage());
			}
		} catch (ClientException e) {
			throw new ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, e.getMessage());
		}
		return fileList;
	}	
	
	/**
	 * True only for a non-empty list in which every track has a number and no number repeats;
	 * numbers 1,2,2 or 1,null both give false.
	 */
	private boolean allHaveTrackNumbers(List<MusicTrack> tracks) {
		if (tracks.isEmpty())
			return false;

		List<Integer> trackNumbers = new ArrayList<Integer>();
		
		for (MusicTrack track : tracks) {
			Integer currentTrackNumber = track.getOriginalTrackNumber();
			if (currentTrackNumber ==null || trackNumbers.contains(currentTrackNumber))
				return false;
			trackNumbers.add(currentTrackNumber);
		}
		return true;
	}	
	
	/**
	 * The literal text null counts as missing, just like null and the empty string.
	 */
	static public boolean isEmptyOrNull(String s) {
		return StringUtils.isEmpty(s) || "null".equals(s);
	}
	
	/**
	 * Logs and returns null for items with an empty name or id, deleted items, and files lacking a
	 * MIME type, a download URL or an extension. Folders become StorageFolders, and files become
	 * music, video or image items by MIME type; any other file type also gives null.
	 */
	private DIDLObject toDidlObject(IOneDriveClient oneDriveClient, com.onedrive.sdk.extensions.Item item) {
		String name = item.name;
		
		if (isEmptyOrNull(name)) {
			LOGGER.warning("OneDrive: discard file with empty title");
			return null;
		}
		
		if (item.deleted != null) {
			LOGGER.warning("OneDrive: discard file deleted");
			return null;
		}
		
		DIDLObject didl = null;

		String id = item.id;
		if (isEmptyOrNull(id)) {
			LOGGER.warning("OneDrive: discard file with empty id: " + name);
			return null;
		}
		
		// The prefixed id becomes the DIDL id, while the raw item.id is still used below to build
		// stream and thumbnail URLs.
		id = makeObjectId(id);

		if (item.folder != null)
			didl = new StorageFolder(id, containerId, name, null, null, null);
		else {
			String contentType = MimeTypeUtils.getMimeType(name);
			if (contentType == null) {
				LOGGER.warning("OneDrive: discard object with no mime-type: " + name + " " + item.getClass().getSimpleName());
				return null;
			}
			
			
			// An item is dropped when its raw JSON has no download URL.
			if (item.getRawObject().get("@content.downloadUrl") == null) {
				LOGGER.warning("OneDrive: discard item with no stream url: " + name);
				return null;
			}
			
			String extension = CommonUtils.extensionOf(name);
			if (extension == null) {
				LOGGER.warning("discard OneDrive item: no filename extension: " + name);
				return null;
			}
			
			String title = CommonUtils.withoutExtension(name);
			
			DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(contentType);
			
			Long size = item.size;

			// The duration is taken from the audio facet first and then from the video facet; if
			// neither has one, the resource has no duration.
			Long duration = null;
			if (item.audio != null ) 
				duration = item.audio.duration;
			else if (item.video != null)
				duration = item.video.duration;
			
			String durationStr = duration != null ? MediaItemMetadata.formatDuration(duration) : null;
			
			// The stream URL uses the raw id and the name's extension under the OneDrive stream
			// path, in the form segment/ID.mp3.
			String itemUrl = service.getMediaServer().buildUrl(String.format("%s/%s.%s", SkyDriveServlet.getStreamPathSegment(),  
					item.id, extension), null, contentType, false);
	         
			Res res = new Res(protocolInfo, size, durationStr, null, itemUrl);

			Integer width = null, height = null;
			if (item.video != null) {
				width = item.video.width;
				height = item.video.height;
			} else if (item.image != null) {
				width = item.image.width;
				height = item.image.height;
			}

			// The resolution is set only when both width and height are present.
			if (width != null && height != null) {
				res.setResolution(width, height);
			}
			
			if (AudioFormats.isKnownMime(contentType)) {
				didl  = new MusicTrack(id, containerId, title, (String) null, (String) null, (PersonWithRole) null, new Res[] {res});				
				// The track number is parsed from the file name, and it is what
				// allHaveTrackNumbers later checks.
				Integer trackNr = DIDLUtils.parseTrackNumber(name);
				if (trackNr != null)
					((MusicTrack)didl).setOriginalTrackNumber(trackNr);
				
				// Tags from the audio facet replace the title taken from the file name. The artist
				// becomes the creator and a plain artist entry, and the album artist is added with
				// the AlbumArtist role.
				if (item.audio != null) {
					String value = item.audio.title;
					if (!isEmptyOrNull(value))
						didl.setTitle(value);
					value = item.audio.album;
					if (!isEmptyOrNull(value)) 
						((MusicTrack)didl).setAlbum(value);
					List<PersonWithRole> personsWithRole = new ArrayList<PersonWithRole>();
					value = item.audio.artist;
					if (!isEmptyOrNull(value)) {
						didl.setCreator(value);
						personsWithRole.add(new PersonWithRole(value));
					}
					value = item.audio.albumArtist;
					if (!isEmptyOrNull(value))
						personsWithRole.add(new PersonWithRole(value, "AlbumArtist"));
					
					if (!personsWithRole.isEmpty()) {
						PersonWithRole[] arr = new PersonWithRole[personsWithRole.size()];
						personsWithRole.toArray(arr);
						((MusicTrack)didl).setArtists(arr);
					}
					value = item.audio.genre;
					if (!isEmptyOrNull(value))
						((MusicTrack)didl).setGenres(new String[] { value});
				}
			} else if (MediaFormats.isVideoMimeType(contentType)) {
				didl = new VideoItem(id, containerId, title, null, res);
			} else if (ImageFormats.isImageMimeType(contentType)) {
				didl = new ImageItem(id, containerId, title, null, res);
			}
		}
		
		// Any converted object with thumbnails, folders included, gets a JPEG thumbnail URL keyed
		// by the raw id.
		if (didl != null && item.thumbnails != null) {
			String iconUrl = service.getMediaServer().buildUrl(String.format("%s/%s.jpg", SkyDriveServlet.getThumbnailGetPathSegment(), 
					item.id), null, null, false);
			MediaItemMetadata.addAlbumArtUri(didl, iconUrl, DLNAProfiles.JPEG_TN);
		}
		
		return didl;
	}

	@Override
	public int getChildCount() {
		return 1024;
	}
	
	@Override
	public List<DIDLObject> browse2(final SortCriterion[] orderby)
			throws Exception {
		// Remote requests must first pass the licence check and then the OneDrive remote-browsing
		// preference; local requests skip both checks.
		if (ReceivingActionContext.isRemoteRequest() && !service.isFSL()) { 
			return service.genReqLicensedVersionItem(containerId);
		} else if (ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isSkydriveRemoteEnabled(BubbleUpnpApp.getInstance2())) {
			return service.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.onedrive);
		}

		if (!service.isNetworkAvailable()) {
			return service.genNoNetworkAvailableItem(containerId);
		}
		
		if (!SkyDrivePrefsActivity.hasAccount())
			return service.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
		
		IOneDriveClient oneDriveClient = SkyDrivePrefsActivity.getClient();		
		if (oneDriveClient == null)
			return service.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
		
		List<Item> items = new ArrayList<Item>();
		List<MusicTrack> tracks = new ArrayList<MusicTrack>();

		List<DIDLObject> containers = new ArrayList<DIDLObject>();

		List<com.onedrive.sdk.extensions.Item> children;
		
		if (searchQuery ==null)
			children = listChildren(oneDriveClient, stripScheme(containerId));
		else 
			children = searchItems(oneDriveClient);
		
		ImageItem folderCoverArtItem = processItems(oneDriveClient, children, items, containers, tracks);
		
		// Folders are always sorted by title and come first in the result.
		Collections.sort(containers, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
		
		if (allHaveTrackNumbers(tracks)) {
			fillTrackMetadata(tracks, folderCoverArtItem);
			Collections.sort(items, MediaItemMetadata.trackNumberComparator);
		} else {
			Collections.sort(items, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
		}

		List<DIDLObject> l = new ArrayList<DIDLObject>();
		l.addAll(containers);
		
		// On legacy Android, non-music items are dropped; walking backwards keeps remove(i) from
		// shifting entries not yet visited.
		if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
			for (int i=items.size()-1; i>=0; i--) {
				if ( !(items.get(i) instanceof MusicTrack))
					items.remove(i);
			}
		}
		l.addAll(items);
		return l;
	}
	
	/**
	 * makeObjectId and stripScheme are inverses; stripScheme expects an id that starts with the
	 * prefix.
	 */
	String makeObjectId(String id) {
		return "skydrive://" + id;
	}
	
	String stripScheme(String id) {
		return id.substring("skydrive://".length());
	}	
	
	/**
	 * The root id is the bare prefix, which stripScheme turns into the empty id that listChildren
	 * maps to the drive root.
	 */
	static public boolean isRootContainer(DIDLContainer container) {
		return container != null && "skydrive://".equals(container.getId());
	}	
	
	/**
	 * Both overloads test only the id prefix, and a null object gives false.
	 */
	static public boolean isOneDriveObject(DIDLObject object) {
		return object != null && object.getId().startsWith("skydrive://");
	}

	static public boolean isOneDriveDidlObject(com.evvera.upnp.utils.didl.DIDLObject object) {
		return object != null && object.getId().startsWith("skydrive://");
	}
	

}
