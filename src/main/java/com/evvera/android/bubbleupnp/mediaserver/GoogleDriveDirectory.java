/*
 * Exposes a Google Drive account as a browsable UPnP content directory tree. Each folder is a
 * GoogleDriveDirectory handler. Its browse2 runs the access checks, sets driveClient and
 * accountHash, lists the folder through listFiles, and turns each Drive file into a DIDL folder or
 * media item with toDIDLObject. The URLs on those items point at GoogleDriveServlet paths keyed by
 * accountHash and file id. Subfolders, the root's "SHARED WITH ME" and "SHARED DRIVES" entries,
 * and search results from create each get their own handler registered with
 * ContentDirectoryServiceImpl, carrying only a container id, an optional query and an optional
 * drive id. Videos pick up sibling .srt subtitles, and audio tracks get album art from a folder
 * image or from a picture embedded in the first track.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.app.Activity;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.GoogleDriveServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.text.Collator;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import app.audio.AudioFormats;
import app.audio.ByteCodec;
import app.audio.CommonUtils;
import app.audio.EmbeddedPicture;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.audio.TimeUtils;
import app.upnp.dlna.DlnaProtocols;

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

public class GoogleDriveDirectory extends ContentDirectoryServiceImpl.ContainerHandler implements ContentDirectoryServiceImpl.NodeFactory {
    private static final Logger logger = Logger.getLogger(GoogleDriveDirectory.class.getName());
    ContentDirectoryServiceImpl contentDirectoryService;
    /**
     * Assigned on each browse2 from GoogleDrivePrefsActivity.getDefaultDriveService, so listFiles
     * and the root's drives listing only work once browse2's account check has passed.
     */
    Drive driveClient;
    /**
     * Derived from the account name with ByteCodec.encode in browse2 and embedded in every stream,
     * subtitle, thumbnail and cover URL; toDIDLObject and addSubtitles read it, so it must be set
     * before they run.
     */
    String accountHash;
    /**
     * When null, browse2 lists the children of this container's file id; otherwise this string is
     * sent to Drive as the whole query, as for the shared-with-me and search containers.
     */
    String query;
    /**
     * Null for the user's own files; when set, listFiles restricts the listing to that shared
     * drive, and subfolders inherit it through setDriveId.
     */
    private String driveId;

    public static boolean isGdriveItem(com.evvera.upnp.utils.didl.DIDLObject item) {
        return item != null && item.getId().startsWith("gdrive://");
    }

    public static boolean isGdriveObject(DIDLObject object) {
        return object != null && object.getId().startsWith("gdrive://");
    }

    public static boolean isGdriveRoot(DIDLContainer container) {
        return container != null && "gdrive://root".equals(container.getId());
    }

    /**
     * A new handler has a null driveClient and accountHash until its own browse2 runs.
     */
    GoogleDriveDirectory(String id, ContentDirectoryServiceImpl contentDirectoryService) {
        super(id);
        this.contentDirectoryService = contentDirectoryService;
    }

    /**
     * Looks up, in the map browse2 built from the same listing, the title
     * CommonUtils.baseName(video title) + ".srt". The match is exact and case-sensitive, so
     * "Movie.SRT" is never picked up. The subtitle URL is "<stream
     * segment>/<accountHash>/<subtitle id>.srt" with type text/srt.
     */
    private void addSubtitles(VideoItem videoItem, File file, Map<String, File> srtFiles) {
        String title = file.getTitle();
        if (title == null) {
            return;
        }
        File subtitlesFile = srtFiles.get(String.format("%s.srt", CommonUtils.baseName(title)));
        if (subtitlesFile != null) {
            ContentDirectoryServiceImpl.addVideoItemSubtitleURL(videoItem, contentDirectoryService.getMediaServer().buildUrl(String.format("%s/%s/%s.srt", GoogleDriveServlet.getStreamPathSegment(), accountHash, subtitlesFile.getId()), null, "text/srt", false));
        }
    }

    /**
     * Returns null for any file that cannot be shown, so callers must skip nulls. That covers a
     * shortcut without details, a missing id or title, a non-folder without a download URL, no
     * usable extension or mime type, and a type that is not audio, video or image. Shortcuts take
     * their target's id, so a shortcut and its target get the same object id.
     */
    private DIDLObject toDIDLObject(File file) throws Exception {
        String title = file.getTitle();
        boolean isShortcut = "application/vnd.google-apps.shortcut".equals(file.getMimeType());
        String fileId;
        String mimeType;
        if (isShortcut) {
            // a shortcut is resolved to the id and mime-type of its target
            Object shortcutDetails = file.get("shortcutDetails");
            // shortcutDetails is requested by name in listFiles' field list and read as a raw map;
            // any other shape means the target cannot be resolved.
            if (!(shortcutDetails instanceof AbstractMap)) {
                logger.warning(String.format("gdrive: no shortcut details: %s", title));
                return null;
            }
            AbstractMap details = (AbstractMap) shortcutDetails;
            fileId = (String) details.get("targetId");
            mimeType = (String) details.get("targetMimeType");
        } else {
            fileId = file.getId();
            mimeType = file.getMimeType();
        }
        if (fileId == null) {
            logger.warning("gdrive: no file id");
            return null;
        }
        String itemId = toObjectId(fileId);
        if (StringUtils.isEmpty(title)) {
            logger.warning(String.format("gdrive: no title (id: %s)", fileId));
            return null;
        }
        // Folders return before the download-URL and extension checks, so they need neither; a
        // folder shortcut keeps the shortcut's title but the target's id.
        if ("application/vnd.google-apps.folder".equals(mimeType)) {
            return new StorageFolder(itemId, this.containerId, title, null, null, null);
        }
        // Shortcuts skip this check because the stream URL is built from the target id, not from
        // this entry.
        if (!isShortcut && StringUtils.isEmpty(file.getDownloadUrl())) {
            logger.warning("gdrive: no download url: " + title);
            return null;
        }
        // An extension in the title wins over Drive's mime type: for "song.flac" the mime type
        // comes from MimeTypeUtils for "flac". Only a title without an extension falls back to
        // Drive's mime type to derive one, so both values end up non-null.
        String ext = CommonUtils.extensionOf(title);
        if (ext == null) {
            logger.warning("gdrive: no filename extension: " + title);
            if (mimeType == null) {
                logger.warning("gdrive: no mime-type: " + title);
                return null;
            }
            ext = MimeTypeUtils.getExtension(mimeType);
            if (ext == null) {
                logger.warning("gdrive: no extension from mime-type: " + mimeType);
                return null;
            }
        } else {
            mimeType = MimeTypeUtils.getMimeTypeFromExtension(ext);
            if (mimeType == null) {
                logger.warning("gdrive: no known mime-type: " + title);
                return null;
            }
        }
        String titleNoExtension = CommonUtils.withoutExtension(title);
        DLNAProtocolInfo pi = DlnaProtocols.getProtocolInfo(mimeType);
        // The stream URL is "<stream segment>/<accountHash>/<fileId>.<ext>", so accountHash must
        // already hold the current account's value.
        String url = this.contentDirectoryService.getMediaServer().buildUrl(GoogleDriveServlet.getStreamPathSegment() + "/" + this.accountHash + "/" + fileId + "." + ext, null, mimeType, false);
        Res res = new Res(pi, file.getFileSize(), null, null, url);
        Item item;
        // Audio is tested before video and image, so a mime type known to several of these groups
        // becomes a MusicTrack.
        if (AudioFormats.isKnownMime(mimeType)) {
            item = new MusicTrack(itemId, this.containerId, titleNoExtension, (String) null, (String) null, (PersonWithRole) null, new Res[]{res});
        } else if (MediaFormats.isVideoMimeType(mimeType)) {
            item = new VideoItem(itemId, this.containerId, titleNoExtension, null, res);
            File.VideoMediaMetadata meta = file.getVideoMediaMetadata();
            if (meta != null) {
                if (meta.getDurationMillis() != null) {
                    // Duration is rounded up to whole seconds, for example 61500 ms gives
                    // ceil(61.5) = 62, then formatted by TimeUtils.formatTime with ".000"
                    // appended.
                    long durationMillis = meta.getDurationMillis().longValue();
                    res.setDuration(TimeUtils.formatTime((long) Math.ceil(durationMillis / 1000.0), true, true) + ".000");
                }
                if (!(meta.getWidth() == null || meta.getHeight() == null)) {
                    res.setResolution(meta.getWidth().intValue(), meta.getHeight().intValue());
                }
            }
        } else if (ImageFormats.isImageMimeType(mimeType)) {
            item = new ImageItem(itemId, this.containerId, titleNoExtension, null, res);
            File.ImageMediaMetadata image = file.getImageMediaMetadata();
            if (!(image == null || image.getWidth() == null || image.getHeight() == null)) {
                res.setResolution(image.getWidth().intValue(), image.getHeight().intValue());
            }
        } else {
            item = null;
        }
        // The thumbnail is fetched through "<thumbnail segment>/<accountHash>/<fileId>.png" and
        // tagged JPEG_TN, only when Drive reported a thumbnail link.
        if (item != null && file.getThumbnailLink() != null) {
            MediaItemMetadata.addAlbumArtUri(item, this.contentDirectoryService.getMediaServer().buildUrl(GoogleDriveServlet.getThumbnailGetPathSegment() + "/" + this.accountHash + "/" + fileId + ".png", null, null, false), DLNAProfiles.JPEG_TN);
        }
        return item;
    }

    /**
     * query is a Drive search string. The field list holds exactly what toDIDLObject reads, plus
     * nextPageToken for paging. With driveId set, the request uses corpus "drive" and the
     * all-drives flags so items of that shared drive are returned.
     */
    private List<File> listFiles(String query) throws org.jupnp.support.contentdirectory.ContentDirectoryException, IOException {
        List<File> result = new ArrayList<>();
        Drive.Files.List request = this.driveClient.files().list();
        request.setQ(query);
        request.setFields("nextPageToken,items(mimeType,id,title,originalFilename,downloadUrl,fileSize,videoMediaMetadata,imageMediaMetadata/width,imageMediaMetadata/height,thumbnailLink,shortcutDetails)");
        request.setDisableGZipContent(Boolean.valueOf(false));
        if (this.driveId != null) {
            request.setDriveId(this.driveId);
            request.setCorpora("drive");
            request.setIncludeItemsFromAllDrives(Boolean.valueOf(true));
            request.setSupportsAllDrives(Boolean.valueOf(true));
        }
        // fetch all pages
        do {
            // Only these two exception types become CANNOT_PROCESS errors; other IOExceptions
            // propagate unchanged, and pages already fetched are dropped either way.
            try {
                com.google.api.services.drive.model.FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (GoogleJsonResponseException e) {
                logger.warning("list() failed: " + e);
                throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, GoogleDrivePrefsActivity.getErrorMessage(e));
            } catch (UserRecoverableAuthIOException e2) {
                logger.warning("google drive: " + e2);
                // The exception's intent lets the user resolve the auth problem; it is started
                // only when a MainTabActivity instance exists, and the browse fails regardless.
                Activity activity = MainTabActivity.getInstance();
                if (activity != null) {
                    activity.startActivity(e2.getIntent());
                }
                throw new org.jupnp.support.contentdirectory.ContentDirectoryException(org.jupnp.support.contentdirectory.ContentDirectoryErrorCode.CANNOT_PROCESS, String.valueOf(e2.getMessage()));
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        return result;
    }

    private void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    @Override
    public int getChildCount() {
        // A fixed count is reported without contacting Drive.
        return 512;
    }

    @Override
    public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
        // The checks run in order, and each failing one returns a single message item instead of a
        // listing: remote request without isFSL(), remote request with Drive remote browsing
        // disabled, no account or drive service, no network.
        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !this.contentDirectoryService.isFSL()) {
            return this.contentDirectoryService.genReqLicensedVersionItem(this.containerId);
        }
        BubbleUPnPBaseApplication application = BubbleUPnPBaseApplication.getInstance2();
        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isGoogleDriveRemoteEnabled(application)) {
            return this.contentDirectoryService.genRemoteBrowsingDisabledErrorMessageItem(this.containerId, R.string.google_drive);
        }
        String accountName = GoogleDrivePrefsActivity.getAccountName(application);
        // The assignment inside the condition stores the client for listFiles and the drives
        // listing; it runs only when an account name exists.
        if (accountName == null || (this.driveClient = GoogleDrivePrefsActivity.getDefaultDriveService(application)) == null) {
            return this.contentDirectoryService.genErrorMessageItem(this.containerId, BubbleUPnPBaseApplication.getInstance().getString(R.string.no_account_configured));
        }
        if (!this.contentDirectoryService.isNetworkAvailable()) {
            return this.contentDirectoryService.genNoNetworkAvailableItem(this.containerId);
        }
        Collator collator = Collator.getInstance();
        this.accountHash = ByteCodec.encode(accountName.getBytes(), 16);
        List<MusicTrack> songs = new ArrayList<>();
        List<DIDLObject> items = new ArrayList<>();
        List<DIDLObject> folders = new ArrayList<>();
        String fileId = toFileId(this.containerId);
        String query = this.query;
        List<File> files = listFiles(query == null ? String.format("'%s' in parents and trashed = false", new Object[]{fileId}) : query);
        // Built lazily on the first video, once per browse, from the whole listing, so folders
        // without videos never scan for subtitles.
        Map<String, File> srtFiles = null;
        DIDLObject albumArtItem = null;
        for (File file : files) {
            DIDLObject item = toDIDLObject(file);
            if (item != null) {
                if (item instanceof Container) {
                    // The subfolder handler inherits driveId, so listings below a shared drive
                    // stay in that drive.
                    GoogleDriveDirectory ch = new GoogleDriveDirectory(item.getId(), this.contentDirectoryService);
                    ch.setDriveId(this.driveId);
                    this.contentDirectoryService.addContainer(folders, (Container) item, ch);
                } else {
                    items.add(item);
                    if (item instanceof MusicTrack) {
                        songs.add((MusicTrack) item);
                    } else if (item instanceof ImageItem) {
                        // album art: an image titled "folder" wins, otherwise the first image by title
                        ImageItem imageItem = (ImageItem) item;
                        // Titles here have no extension, so "Folder.jpg" qualifies; the "folder"
                        // test ignores case, and the ordering uses the default-locale Collator.
                        if (albumArtItem == null || imageItem.getTitle().toLowerCase(Locale.US).equals("folder") || (!albumArtItem.getTitle().toLowerCase(Locale.US).equals("folder") && collator.compare(imageItem.getTitle(), albumArtItem.getTitle()) < 0)) {
                            albumArtItem = item;
                        }
                    } else if (item instanceof VideoItem) {
                        if (srtFiles == null) {
                            srtFiles = new HashMap<>();
                            for (File subtitlesFile : files) {
                                String title = subtitlesFile.getTitle();
                                if (title != null && title.endsWith(".srt")) {
                                    srtFiles.put(title, subtitlesFile);
                                }
                            }
                        }
                        addSubtitles((VideoItem) item, file, srtFiles);
                    }
                }
            }
        }
        // Folders are sorted before the root's special entries are inserted at the front, so the
        // root reads "SHARED DRIVES" (when any), "SHARED WITH ME", then the sorted folders.
        Collections.sort(folders, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        if (this.containerId.equals("gdrive://root")) {
            Container sharedWithMe = new Container(this.containerId + "/sharedWithMe", this.containerId, "SHARED WITH ME", null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
            GoogleDriveDirectory shardedWithMeHandler = new GoogleDriveDirectory(sharedWithMe.getId(), this.contentDirectoryService);
            // "sharedWithMe" is a Drive query term covering the whole account; this handler is
            // created and registered again on every root browse.
            shardedWithMeHandler.setQuery("sharedWithMe");
            folders.add(0, sharedWithMe);
            this.contentDirectoryService.addContainer(sharedWithMe, shardedWithMeHandler);
            Drive.Drives.List request = this.driveClient.drives().list();
            // One request for at most 100 shared drives is made, with no page token handling.
            request.setMaxResults(Integer.valueOf(100));
            // The list is captured by the handler below as it was at this root browse; drives
            // added later show up only after the root is browsed again.
            final List<com.google.api.services.drive.model.Drive> sharedDrives = ((com.google.api.services.drive.model.DriveList) request.execute()).getItems();
            if (!sharedDrives.isEmpty()) {
                Container sharedDrivesFolder = new Container(this.containerId + "/sharedDrives", this.containerId, "SHARED DRIVES", null, ContentDirectoryServiceImpl.CONTAINER_CLASS, null);
                ContentDirectoryServiceImpl.ContainerHandler sharedDrivesHandler = new ContentDirectoryServiceImpl.ContainerHandler(sharedDrivesFolder.getId()) {
                    @Override
                    public List<DIDLObject> browse2(SortCriterion[] orderby) {
                        List<DIDLObject> result = new ArrayList<>();
                        for (com.google.api.services.drive.model.Drive sharedDrive : sharedDrives) {
                            StorageFolder folder = new StorageFolder(GoogleDriveDirectory.this.toObjectId(sharedDrive.getId()), this.containerId, sharedDrive.getName(), null, null, null);
                            GoogleDriveDirectory ch = new GoogleDriveDirectory(folder.getId(), GoogleDriveDirectory.this.contentDirectoryService);
                            ch.setDriveId(sharedDrive.getId());
                            result.add(folder);
                            GoogleDriveDirectory.this.contentDirectoryService.addContainer(folder, ch);
                        }
                        Collections.sort(result, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
                        return result;
                    }
                };
                folders.add(0, sharedDrivesFolder);
                this.contentDirectoryService.addContainer(sharedDrivesFolder, sharedDrivesHandler);
            }
        }
        Collections.sort(items, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        Collections.sort(songs, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
        // Album art and music metadata are applied only when AppUtils.hasUniqueTrackTitles holds
        // for the title-sorted tracks.
        if (AppUtils.hasUniqueTrackTitles(songs)) {
            String albumArtUrl;
            if (albumArtItem != null) {
                // The chosen image's own stream URL serves directly as the album art URL.
                albumArtUrl = albumArtItem.getFirstResource().getValue();
            } else {
                // fall back to the picture embedded in the first track
                MusicTrack firstTrack = songs.get(0);
                // The first track after the title sort is read. Its cover URL becomes "<cover
                // segment>/<accountHash>/<track file id>.<extension for the picture's mime type>".
                byte[] imageBytes = MediaItemMetadata.getPictureBytes(firstTrack.getFirstResource().getValue());
                if (imageBytes != null && imageBytes.length > 0) {
                    try {
                        EmbeddedPicture picture = new EmbeddedPicture(imageBytes);
                        logger.info("found embedded picture: " + picture);
                        String pictureMimeType = picture.getMimeType();
                        ImageFormats.getExtensionForMimeType(pictureMimeType);
                        albumArtUrl = this.contentDirectoryService.getMediaServer().buildUrl(GoogleDriveServlet.getCoverExtractPathSegment() + "/" + this.accountHash + "/" + toFileId(firstTrack.getId()) + "." + ImageFormats.getExtensionForMimeType(pictureMimeType), null, null, false);
                    } catch (IOException e2) {
                        // A picture that cannot be parsed only loses the art; addMusicMetadata
                        // still runs with a null URL.
                        logger.warning("failed to get image info: " + e2);
                        albumArtUrl = null;
                    }
                } else {
                    albumArtUrl = null;
                }
            }
            this.contentDirectoryService.addMusicMetadata(songs, albumArtUrl);
        }
        List<DIDLObject> r = new ArrayList<>();
        // Folders, including the root's special entries, always precede media items.
        r.addAll(folders);
        r.addAll(items);
        return r;
    }

    String toObjectId(String fileId) {
        return "gdrive://" + fileId;
    }

    // strips the "gdrive://" prefix
    String toFileId(String objectId) {
        return objectId.substring(9);
    }

    @Override
    public ContentDirectoryServiceImpl.ContainerHandler create(String id, String query) {
        GoogleDriveDirectory ch = new GoogleDriveDirectory(id, this.contentDirectoryService);
        ch.setQuery(String.format("fullText contains '%s'", new Object[]{StringUtils.replaceAll(query, "'", "\\\\'")}));
        return ch;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
