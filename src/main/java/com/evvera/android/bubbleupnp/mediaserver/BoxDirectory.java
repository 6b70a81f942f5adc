package com.evvera.android.bubbleupnp.mediaserver;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.BoxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BoxServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.real1.bebin2tv.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.upnp.dlna.DlnaProtocols;

import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.jupnp.protocol.sync.ReceivingActionContext;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;

/**
 * Acts both as the handler for one Box container and as the factory that create uses to build
 * further handlers sharing the same ContentDirectoryServiceImpl.
 */
public class BoxDirectory extends ContentDirectoryServiceImpl.ContainerHandler implements ContentDirectoryServiceImpl.NodeFactory {
    private static final Logger logger = Logger.getLogger(BoxDirectory.class.getName());

    /**
     * When null, browse2 lists the Box folder named by containerId; otherwise it runs a Box search
     * and uses containerId only as the parent id of the results.
     */
    String searchQuery;
    ContentDirectoryServiceImpl contentDirectory;

    BoxDirectory(String id, ContentDirectoryServiceImpl contentDirectory) {
        this(id, null, contentDirectory);
    }

    BoxDirectory(String id, String searchQuery, ContentDirectoryServiceImpl contentDirectory) {
        super(id);
        this.searchQuery = searchQuery;
        this.contentDirectory = contentDirectory;
    }

    /**
     * Looks in the same listing for a file named exactly as CommonUtils.baseName of the video's
     * name followed by ".srt", and attaches only the first match. The subtitle URL is built from
     * that file's Box id, so an .srt file with id 123 is served from the segment made from
     * "123.srt".
     */
    private void addSubtitle(VideoItem videoItem, BoxFile boxFile, List<BoxTypedObject> fileList) {
        String srtName = String.format("%s.srt", CommonUtils.baseName(boxFile.getName()));

        for (BoxTypedObject obj : fileList) {
            if (!(obj instanceof BoxFile)) {
                continue;
            }
            BoxFile file = (BoxFile) obj;

            if (srtName.equals(file.getName())) {
                String srtUrl = contentDirectory.getMediaServer().buildUrl(BoxServlet.makeFullPathSegment(String.format("%s.srt", file.getId())), null, "text/srt", false);
                ContentDirectoryServiceImpl.addVideoItemSubtitleURL(videoItem, srtUrl);
                break;
            }
        }
    }

    public static boolean isBoxObject(DIDLObject object) {
        return object != null && object.getId().startsWith("box://");
    }

    public static boolean isBoxObject2(org.jupnp.support.model.DIDLObject object) {
        return object != null && object.getId().startsWith("box://");
    }

    public static boolean isRootContainer(DIDLContainer container) {
        return container != null && "box://0".equals(container.getId());
    }

    /**
     * Returns null for an entry that is neither folder nor file, for a file with no known mime
     * type, and for a file whose type is not audio, video or image; browse2 skips nulls. Audio is
     * tested first, so a type that counts as known audio becomes a MusicTrack.
     */
    private org.jupnp.support.model.DIDLObject toDIDLObject(BoxTypedObject object) throws Exception {
        String id = toBoxId(object.getId());

        if (object instanceof BoxFolder) {
            BoxFolder boxFolder = (BoxFolder) object;

            return new StorageFolder(id, containerId, boxFolder.getName(), null, null, null);
        }

        if (object instanceof BoxFile) {
            BoxFile boxFile = (BoxFile) object;

            String contentType = MimeTypeUtils.getMimeType(boxFile.getName());
            if (contentType == null) {
                logger.warning("discard Box item: no mimetype: " + boxFile.getName());
                return null;
            }

            String fileExtension = CommonUtils.extensionOf(boxFile.getName());
            String title = CommonUtils.withoutExtension(boxFile.getName());
            DLNAProtocolInfo protocolInfo = DlnaProtocols.getProtocolInfo(contentType);
            // The URL path holds the Box file id plus the original extension, for example id "42"
            // and name "song.mp3" give "42.mp3".
            String fullpathSegment = BoxServlet.makeFullPathSegment(String.format("%s.%s", boxFile.getId(), fileExtension));
            String url = contentDirectory.getMediaServer().buildUrl(fullpathSegment, null, contentType, false);

            Long fileSize = null;
            // A size Box does not report stays null, leaving the resource size unset; otherwise
            // the number is truncated to a long.
            if (boxFile.getSize() != null) {
                fileSize = (long) boxFile.getSize().doubleValue();
            }
            Res res = new Res(protocolInfo, fileSize, null, null, url);

            if (AudioFormats.isKnownMime(contentType)) {
                return new MusicTrack(id, containerId, title, (String) null, (String) null, (PersonWithRole) null, new Res[]{res});
            } else if(MediaFormats.isVideoMimeType(contentType)) {
                VideoItem videoItem = new VideoItem(id, containerId, title, null, res);
                // The thumbnail is requested from the same stream URL with a "?thumbnail" query.
                MediaItemMetadata.addAlbumArtUri(videoItem, String.format("%s?thumbnail", url), DLNAProfiles.PNG_TN);

                return videoItem;
            } else if (ImageFormats.isImageMimeType(contentType)) {
                ImageItem imageItem = new ImageItem(id, containerId, title, null, res);
                MediaItemMetadata.addAlbumArtUri(imageItem, String.format("%s?thumbnail", url), DLNAProfiles.PNG_TN);
                return imageItem;
            }
        }
        return null;
    }


    @Override
    public ContentDirectoryServiceImpl.ContainerHandler create(String id, String searchQuery) {
        return new BoxDirectory(id, searchQuery, contentDirectory);
    }

    @Override
    public int getChildCount() {
        // A fixed count; the real listing is only fetched when browse2 runs.
        return 16384;
    }

    @Override
    public List<org.jupnp.support.model.DIDLObject> browse2(SortCriterion[] sortCriteria) throws Exception {

        // Checks run in this order: licence for remote requests, remote browsing preference,
        // configured Box account, then network; the first failure returns a single message item
        // instead of content.
        if (ReceivingActionContext.isRemoteRequest() && !contentDirectory.isFSL()) {
            return contentDirectory.genReqLicensedVersionItem(containerId);
        }

        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();

        if (ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isBoxRemoteEnabled(app)) {
            return contentDirectory.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.box);
        }

        BoxClient client = BoxPrefsActivity.getClient(app);

        if (client == null) {
            return contentDirectory.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
        }

        if (!contentDirectory.isNetworkAvailable()) {
            return contentDirectory.genNoNetworkAvailableItem(containerId);
        }

        String boxId = fromBoxId(containerId);

        int totalCount;
        int offset = 0;
        List<BoxTypedObject> entries = new ArrayList<>();

        // Requests pages of up to 1000 entries with the name and size fields, until the collected
        // count reaches the total reported by the latest page. For a total of 2300 this makes
        // requests at offsets 0, 1000 and 2000. A Box error becomes a CANNOT_PROCESS exception, so
        // no partial listing is returned.
        do {
            try {
                BoxPagingRequestObject bpro = BoxPagingRequestObject.pagingRequestObject(1000, offset);
                bpro.getRequestExtras().addField("name");
                bpro.getRequestExtras().addField("size");

                BoxCollection boxCollection;
                if (searchQuery == null) {
                    boxCollection = client.getFoldersManager().getFolderItems(boxId, bpro);
                } else {
                    boxCollection = client.getSearchManager().search(searchQuery, bpro);
                }

                // The offset moves by how many entries the page actually returned, and an empty
                // page ends the paging.
                List<BoxTypedObject> page = boxCollection.getEntries();
                offset += page.size();
                entries.addAll(page);
                totalCount = boxCollection.getTotalCount();
                if (page.isEmpty()) {
                    break;
                }
            } catch (com.box.restclientv2.exceptions.BoxRestException | BoxServerException | AuthFatalFailureException e) {
                throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, BoxPrefsActivity.getErrorDisplayString(e));
            }
        } while (entries.size() < totalCount);

        List<org.jupnp.support.model.DIDLObject> files = new ArrayList<org.jupnp.support.model.DIDLObject>();
        List<MusicTrack> musicTracks = new ArrayList<>();
        List<org.jupnp.support.model.DIDLObject> containers = new ArrayList<org.jupnp.support.model.DIDLObject>();
        Collator collator = Collator.getInstance();
        org.jupnp.support.model.DIDLObject albumArt = null;

        for (BoxTypedObject obj : entries) {
            org.jupnp.support.model.DIDLObject didlObject = toDIDLObject(obj);
            if (didlObject == null) {
                continue;
            }
            if (didlObject instanceof Container) {
                // Subfolders get handlers without the search query, so opening a folder from
                // search results lists that folder's contents.
                BoxDirectory dir = new BoxDirectory(didlObject.getId(), contentDirectory);
                contentDirectory.addContainer(containers, (Container) didlObject, dir);
            } else {
                files.add(didlObject);
                if (didlObject instanceof MusicTrack) {
                    musicTracks.add((MusicTrack) didlObject);
                } else if (didlObject instanceof ImageItem) {
                    org.jupnp.support.model.DIDLObject imageItem = (ImageItem) didlObject;
                    // album art: an image titled "folder" wins, otherwise the first image by title
                    if (albumArt != null && !imageItem.getTitle().toLowerCase(Locale.US).equals("folder")
                            && (albumArt.getTitle().toLowerCase(Locale.US).equals("folder")
                                || collator.compare(imageItem.getTitle(), albumArt.getTitle()) >= 0)) {
                        continue;
                    }
                    // Tracing titles "cover", "art", "Folder": "art" replaces "cover" because it
                    // sorts earlier, then "Folder" replaces "art". Once a "folder" image is
                    // chosen, only another "folder" image replaces it.
                    albumArt = (ImageItem) didlObject;
                } else if (didlObject instanceof VideoItem) {
                    // Searches all collected entries, not just the current page, so a subtitle on
                    // another page is still found.
                    addSubtitle((VideoItem) didlObject, (BoxFile) obj, entries);
                }
            }
        }

        // Containers and files are sorted separately and then joined, so all folders come before
        // all files.
        Collections.sort(containers, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        Collections.sort(files, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);

        // Album metadata is added only when every track title is distinct. The album art URI is
        // the first resource value of the chosen image, which is its BoxServlet stream URL.
        Collections.sort(musicTracks, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        if (AppUtils.hasUniqueTrackTitles(musicTracks)) {
            String albumArtUri = null;
            if (albumArt != null) {
                albumArtUri = albumArt.getFirstResource().getValue();
            }
            contentDirectory.addMusicMetadata(musicTracks, albumArtUri);
        }

        List<org.jupnp.support.model.DIDLObject> r = new ArrayList<org.jupnp.support.model.DIDLObject>();
        r.addAll(containers);
        r.addAll(files);

        return r;
    }

    /**
     * Inverse of fromBoxId; wraps a raw Box id so that isBoxObject recognises it.
     */
    String toBoxId(String id) {
        return "box://" + id;
    }

    String fromBoxId(String id) {
        return id.substring("box://".length());
    }
}
