package com.evvera.android.bubbleupnp.mediaserver;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.mediaserver.prefs.DropboxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.DropboxServlet;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.EmbeddedPicture;
import app.audio.CommonUtils;
import app.audio.AudioFormats;
import app.audio.MediaFormats;
import app.audio.ImageFormats;
import app.audio.MimeTypeUtils;
import com.dropbox.core.v2.files.Dimensions;
import com.dropbox.core.v2.files.MediaMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FileStatus;
import com.dropbox.core.v2.files.SearchV2Builder;
import com.dropbox.core.v2.files.ListFolderBuilder;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.DbxException;

import org.jupnp.support.model.DIDLObject;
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

import org.apache.commons.lang3.StringUtils;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;

/**
 * Acts both as the handler for one container and, through create, as the factory for further
 * handlers that share the same contentDirectory.
 */
public class DropboxFolderContainer extends ContentDirectoryServiceImpl.ContainerHandler implements ContentDirectoryServiceImpl.NodeFactory {

    final ContentDirectoryServiceImpl contentDirectory;
    /**
     * Set at the start of each browse2 from the stored account and null before that;
     * AlbumInfo.fetchMetadata reads it.
     */
    com.dropbox.core.v2.DbxClientV2 dropboxClient;
    /**
     * When null, browse2 lists the folder by the path taken from containerId; otherwise it runs a
     * Dropbox search with this value.
     */
    final String folderId;

    static private final Logger logger = Logger.getLogger(DropboxFolderContainer.class.getName());

    /**
     * Path-mode handler: with no folderId, browse2 lists by the path derived from the id.
     */
    DropboxFolderContainer(String folderPath, ContentDirectoryServiceImpl contentDirectory) {
        this(folderPath, null, contentDirectory);
    }

    DropboxFolderContainer(String folderPath, String folderId, ContentDirectoryServiceImpl contentDirectory) {
        super(folderPath);
        this.folderId = folderId;
        this.contentDirectory = contentDirectory;

    }

    /**
     * Adds a PNG thumbnail album-art entry whose URL names DropboxServlet's thumbnail path segment
     * and the entry's lower-case path; nothing is fetched here, only the URL is built.
     */
    private void addThumbnail(DIDLObject obj, Metadata metadata) {
        LocalMediaServer mediaServer = contentDirectory.getMediaServer();

        String albumURL = mediaServer.buildUrl(DropboxServlet.getThumbnailGetPathSegment(),
                metadata.getPathLower(), DLNAProfiles.PNG_TN.getContentFormat(), false);
        MediaItemMetadata.addAlbumArtUri(obj, albumURL, DLNAProfiles.PNG_TN);
    }

    /**
     * Copies pixel width and height from Dropbox media info into res; if the media info, its value
     * or its dimensions is null, res is left without a resolution.
     */
    private void setResolutionFromImage(Res res, FileMetadata metadata) {
        FileMetadata mediaMetadata = metadata;
        if (mediaMetadata.getMediaInfo() == null) {
            return;
        }

        MediaMetadata mediaInfo = mediaMetadata.getMediaInfo().getMetadataValue();

        if (mediaInfo == null) {
            return;
        }

        Dimensions dimensions = mediaInfo.getDimensions();

        if (dimensions == null) {
            return;
        }

        // Dropbox dimensions are longs and are narrowed to int for Res.
        res.setResolution((int) dimensions.getWidth(), (int) dimensions.getHeight());
    }

    /**
     * Attaches the first sibling named exactly the video title plus ".srt" as a subtitle stream
     * URL. The title is the file name without its extension, so "Trip.mp4" matches "Trip.srt" but
     * not "trip.srt", because the comparison is case-sensitive.
     */
    private void addSubtitles(VideoItem videoItem, List<FileMetadata> fileMetadataList) {
        String srtName = String.format("%s.srt", videoItem.getTitle());
        for (FileMetadata fileMetadata : fileMetadataList) {
            if (srtName.equals(fileMetadata.getName())) {
                ContentDirectoryServiceImpl.addVideoItemSubtitleURL(videoItem, contentDirectory.getMediaServer().buildUrl(DropboxServlet.getStreamPathSegment(),
                        fileMetadata.getPathLower(), "text/srt", false));
                // Only one subtitle is attached per video.
                break;
            }
        }
    }

    /**
     * Picks the album cover among sibling files: a file named folder.jpg in any letter case wins
     * wherever it sits, otherwise the first png or jpg in list order. Example: [b.png, a.jpg]
     * gives b.png, and [b.png, Folder.JPG] gives Folder.JPG. Returns null when neither exists.
     */
    private FileMetadata findCoverImage(List<FileMetadata> fileMetadataList) {
        FileMetadata coverFile = null;

        for (FileMetadata file : fileMetadataList) {
            String fileLowerName = file.getName().toLowerCase(Locale.US);

            // favor folder.jpg over other images.
            if (fileLowerName.equals("folder.jpg")) {
                coverFile = file;
                break;
            }

            // Once a fallback image is held, later entries are checked only for folder.jpg.
            if (coverFile != null)
                continue;

            String extension = CommonUtils.extensionOf(fileLowerName);
            if (extension == null)
                continue;

            if (extension.equals("png") || extension.equals("jpg"))
                coverFile = file;
        }
        return coverFile;
    }

    /**
     * Returns null unless AppUtils.hasUniqueNumericIds accepts the track file names; otherwise it
     * builds an AlbumInfo from the first track. fetchMetadata runs only when no cover file is
     * found, so with an external cover the album, artist, genre and year fields stay null and only
     * the art is applied. A DbxException from the temporary-link request propagates to browse2,
     * which catches it.
     */
    private AlbumInfo inferAlbum(List<FileMetadata> trackFiles, List<FileMetadata> childFiles) throws DbxException {
        // infer an album from the track file names
        List<String> trackTitles = new ArrayList<>();
        for (FileMetadata metadata : trackFiles) {
            trackTitles.add(metadata.getName());
        }

        if (!AppUtils.hasUniqueNumericIds(trackTitles)) {
            return null;
        }

        logger.info("dropbox: inferred album folder");

        // The first listed track stands for the whole album when tags and the embedded picture are
        // read.
        AlbumInfo albumInfo = new AlbumInfo(trackFiles.get(0));

        FileMetadata coverFile = findCoverImage(childFiles);
        albumInfo.albumFile = coverFile;

        if (coverFile == null) {
            albumInfo.fetchMetadata();
        } else {
            logger.info("dropbox: found external album art");
        }

        return albumInfo;
    }

    /**
     * Album data shared by every track of an inferred album: either an external cover file, or
     * tags and an embedded picture read from the first track.
     */
    class AlbumInfo {
        FileMetadata entry;
        String album;
        String artist;
        String genre;
        String year;
        FileMetadata albumFile;
        /**
         * Set only when the first track carries a non-empty picture that EmbeddedPicture can
         * parse.
         */
        EmbeddedPicture embeddedImage;

        public AlbumInfo(FileMetadata entry) {
            this.entry = entry;
        }

        /**
         * Reads tags over HTTP from a temporary Dropbox link to entry, so dropboxClient must
         * already be set by browse2. The album artist is preferred, with the track artist as the
         * fallback. release runs in the finally block, including on the early return when the data
         * source cannot be set; in that case every field stays null.
         */
        public void fetchMetadata() throws DbxException {
            String audioURL = dropboxClient.files().getTemporaryLink(entry.getPathLower()).getLink();

            MetadataExtractor mmdr = AppUtils.createDefaultServerHandler();
            Map<String, String> headers = new HashMap<String, String>();

            try {
                try {
                    mmdr.setDataSource(audioURL, headers);
                } catch (Exception e) {
                    logger.warning(String.format("cannot set data source '%s': %s", audioURL, e));
                    return;
                }

                album = mmdr.extractMetadata(METADATA_KEY_ALBUM);
                artist = mmdr.extractMetadata(METADATA_KEY_ALBUMARTIST);
                if (artist == null)
                    artist = mmdr.extractMetadata(METADATA_KEY_ARTIST);
                genre = mmdr.extractMetadata(METADATA_KEY_GENRE);
                year = mmdr.extractMetadata(METADATA_KEY_YEAR);

                byte[] imageBytes = mmdr.getEmbeddedPicture();

                // A null or empty picture leaves embeddedImage null, and a parse failure is only
                // logged.
                if (imageBytes != null && imageBytes.length != 0) {
                    try {
                        embeddedImage = new EmbeddedPicture(imageBytes);
                        logger.info("found embedded picture: " + embeddedImage);
                    } catch (IOException e) {
                        logger.warning("failed to get image info: " + e);
                    }
                }
            } finally {
                mmdr.release();
            }
        }

        /**
         * Copies each non-empty tag onto the track, then adds art. An external cover gives a
         * full-size stream URL plus a PNG thumbnail, and an embedded picture gives URLs that
         * extract the cover and a thumbnail from the first track's file. Returns true only when
         * some art was added; tags alone give false.
         */
        public boolean applyTo(MusicTrack track) {
            // apply info issued from heuristics or retrieved from metadata
            if (!StringUtils.isEmpty(album))
                track.setAlbum(album);
            if (!StringUtils.isEmpty(artist)) {
                track.setCreator(artist);
                track.setArtists(new PersonWithRole[]{new PersonWithRole(artist)});
            }
            if (!StringUtils.isEmpty(genre))
                track.setGenres(new String[]{genre});
            if (!StringUtils.isEmpty(year)) {
                MediaItemMetadata.addDate(track, year);
            }

            if (albumFile != null) {
                String contentFormat = MimeTypeUtils.getMimeType(albumFile.getName());
                // The profile follows the cover file's mime type, guessed from its name.
                DLNAProfiles imageProfile = MediaItemMetadata.getImageProfile(contentFormat);
                MediaItemMetadata.addAlbumArtUri(track, contentDirectory.getMediaServer().buildUrl(
                        DropboxServlet.getStreamPathSegment(), albumFile.getPathLower(), contentFormat, false), imageProfile);

                // albumFile is a jpg or png, as picked by findCoverImage
                addThumbnail(track, albumFile);

                return true;
            } else if (embeddedImage != null) {
                // add embedded image as album art (=cover), if found
                String contentFormat = embeddedImage.getMimeType();
                DLNAProfiles imageProfile = MediaItemMetadata.getImageProfile(contentFormat);
                // Both URLs use entry, the first track, and not the track being updated, so every
                // track in the album shows the first track's picture.
                MediaItemMetadata.addAlbumArtUri(track, contentDirectory.getMediaServer().buildUrl(
                        DropboxServlet.getCoverExtractPathSegment(), entry.getPathLower(), contentFormat, false), imageProfile);
                MediaItemMetadata.addAlbumArtUri(track, contentDirectory.getMediaServer().buildUrl(
                                DropboxServlet.getThumbnailExtractPathSegment(), entry.getPathLower(),
                                DLNAProfiles.PNG_TN.getContentFormat(), false),
                        DLNAProfiles.PNG_TN);

                return true;
            }

            return false;
        }
    }

    public static boolean isDropboxObject(com.evvera.upnp.utils.didl.DIDLObject object) {
        if (object == null)
            return false;
        return object.getId().startsWith("db://");
    }

    public static boolean isDropboxItem(DIDLObject obj) {
        if (obj == null)
            return false;
        return obj.getId().startsWith("db://");
    }

    public static boolean isDropboxRoot(DIDLContainer container) {
        if (container == null)
            return false;
        return "db://".equals(container.getId());
    }

    /**
     * Converts one listing entry. Folders become StorageFolder children of this container, and
     * files become a MusicTrack, VideoItem or ImageItem chosen by the mime type guessed from the
     * name, each with a single resource streamed through DropboxServlet. Returns null for an entry
     * without a lower-case path, without a mime type, of another entry kind, or whose mime type
     * fits none of the three groups; browse2 still keeps such files for subtitle and cover
     * lookups.
     */
    private DIDLObject createDIDLObject(Metadata item) throws Exception {
        DIDLObject didlObject = null;

        String path = item.getPathLower();

        if (path == null) {
            logger.warning("discarding entry with null getPathLower()" + item.getName());
            return null;
        }

        String url = toDropboxId(path);

        String filename = item.getName();

        if (item instanceof com.dropbox.core.v2.files.FolderMetadata)
            didlObject = new StorageFolder(url, containerId, filename, null, null, null);
        else if (item instanceof FileMetadata) {
            final String contentFormat = MimeTypeUtils.getMimeType(filename);

            // Titles drop the extension, which addSubtitles and the track-number parsing in
            // applyAlbumInfo rely on.
            final String name = CommonUtils.withoutExtension(filename);

            if (contentFormat == null) {
                logger.warning("discard dropbox item: no mime-type: " + item.getPathLower());
                return null;
            }

            DLNAProtocolInfo pi = app.upnp.dlna.DlnaProtocols.getProtocolInfo(contentFormat);
            String itemURL = contentDirectory.getMediaServer().buildUrl(DropboxServlet.getStreamPathSegment(),
                    item.getPathLower(), contentFormat, false);

            FileMetadata fileEntry = (FileMetadata) item;

            // The size comes from Dropbox, and duration and bitrate stay unset.
            Res res = new Res(pi, fileEntry.getSize(), null, null, itemURL);
            setResolutionFromImage(res, fileEntry);
            // Audio is tested first, so a mime type that is in both the audio and video groups
            // becomes a track. Tracks get no thumbnail here; their art comes from album inference.
            if (app.audio.AudioFormats.isKnownMime(contentFormat)) {
                didlObject = new MusicTrack(url, containerId, name, (String) null, (String) null, (PersonWithRole) null, new Res[]{res});
            } else if (MediaFormats.isVideoMimeType(contentFormat)) {
                didlObject = new VideoItem(url, containerId, name, null, res);
                addThumbnail(didlObject, fileEntry);
            } else if (ImageFormats.isImageMimeType(contentFormat)) {
                didlObject = new ImageItem(url, containerId, name, null, res);
                addThumbnail(didlObject, fileEntry);
            }

            // On legacy Android, every file that does not become a MusicTrack is dropped; folders
            // do not reach this check.
            if (BubbleUpnpApp.getInstance2().isLegacyAndroid() && !(didlObject instanceof MusicTrack)) {
                return null;
            }
        } else {
            logger.warning("discarding unmanaged entry type: " + item.getClass().getSimpleName());
            return null;
        }

        return didlObject;
    }

    /**
     * The handler created here has folderId set, so its browse runs in search mode.
     */
    @Override
    public ContentDirectoryServiceImpl.ContainerHandler create(String folderPath, String id) {
        return new DropboxFolderContainer(folderPath, id, contentDirectory);
    }

    @Override
    public int getChildCount() {
        // A fixed count that is reported without listing the folder, so it does not reflect the
        // real number of children.
        return 256;
    }

    /**
     * Checks run in this order: a licensed server for remote requests, remote Dropbox browsing
     * enabled, a configured account, then an available network. Each failure returns a single
     * message item instead of a listing. Otherwise it lists the entries, converts and
     * post-processes them, and returns folders first, then items.
     */
    @Override
    public List<DIDLObject> browse2(SortCriterion[] orderBy) throws Exception {
        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !contentDirectory.isFSL()) {
            return contentDirectory.genReqLicensedVersionItem(containerId);
        }

        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();
        if (org.jupnp.protocol.sync.ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isDropboxRemoteEnabled(app)) {
            return contentDirectory.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.dropbox);
        }

        // This assignment must come before inferAlbum, whose metadata read uses the field.
        dropboxClient = DropboxPrefsActivity.getClient(app);
        if (dropboxClient == null) {
            return contentDirectory.genErrorMessageItem(containerId, BubbleUpnpApp.getInstance2().getString(R.string.no_account_configured));
        }

        if (!contentDirectory.isNetworkAvailable()) {
            return contentDirectory.genNoNetworkAvailableItem(containerId);
        }

        List<DIDLObject> entries = new ArrayList<>();
        List<Metadata> entriesMetadatas;

        List<DIDLObject> containers = new ArrayList<>();

        try {
            if (folderId == null) {
                ListFolderBuilder listFolderBuilder = dropboxClient.files().
                        listFolderBuilder(getPathFromId(containerId));

                listFolderBuilder.withIncludeMediaInfo(true);

                ListFolderResult result = listFolderBuilder.start();

                entriesMetadatas = result.getEntries();


                // Keeps calling listFolderContinue() with getCursor() of the last result, appending each batch, as long as
                // getHasMore() holds. Otherwise only the first batch would be listed.
                while (result.getHasMore()) {
                    result = dropboxClient.files().listFolderContinue(result.getCursor());

                    entriesMetadatas.addAll(result.getEntries());
                }
            } else {
                // Search mode: matches are limited to the file names of active files with a
                // supported audio, video or image extension.
                entriesMetadatas = new ArrayList<>();
                List<String> filenameExtensions = new ArrayList<>();
                filenameExtensions.addAll(AudioFormats.getExtensions());
                filenameExtensions.addAll(MediaFormats.getSupportedExtensions());
                filenameExtensions.addAll(ImageFormats.getSupportedExtensions());
                SearchV2Builder folderMembersListing = dropboxClient.files().searchV2Builder(folderId);
                com.dropbox.core.v2.files.SearchOptions.Builder builder = com.dropbox.core.v2.files.SearchOptions.newBuilder();
                builder.withFilenameOnly(true);
                builder.withFileStatus(FileStatus.ACTIVE);
                builder.withFileExtensions(filenameExtensions);
                folderMembersListing.withOptions(builder.build());

                for (com.dropbox.core.v2.files.SearchMatchV2 folderMember : folderMembersListing.start().getMatches()) {
                    entriesMetadatas.add(folderMember.getMetadata().getMetadataValue());
                }
            }

            List<FileMetadata> fileMetadataList = new ArrayList<>();
            List<FileMetadata> trackFiles = new ArrayList<>();

            // Every FileMetadata ends up in fileMetadataList whether or not it produced an item,
            // so findCoverImage and addSubtitles also see files that are not listed.
            for (Metadata item : entriesMetadatas) {
                DIDLObject didlObject = createDIDLObject(item);
                if (didlObject == null) {
                    if (item instanceof FileMetadata) {
                        fileMetadataList.add((FileMetadata) item);
                    }
                    continue;
                }
                if (didlObject instanceof Container) {
                    DropboxFolderContainer dfc = new DropboxFolderContainer(didlObject.getId(), contentDirectory);
                    contentDirectory.addContainer(containers, (Container) didlObject, dfc);
                } else {
                    entries.add(didlObject);
                    if (item instanceof FileMetadata) {
                        fileMetadataList.add((FileMetadata) item);
                    }
                    if (didlObject instanceof MusicTrack) {
                        // The cast holds because createDIDLObject makes a MusicTrack only from a
                        // FileMetadata.
                        trackFiles.add((FileMetadata) item);
                    }
                }
            }


            // Folders are sorted by title on their own and always come before items in the result.
            Collections.sort(containers, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);

            AlbumInfo albumInfo = null;
            try {
                // A DbxException from the metadata fetch only drops album inference, and the listing is
                // still returned.
                albumInfo = inferAlbum(trackFiles, fileMetadataList);
            } catch (DbxException e) {
                logger.warning("dropbox error while getting album info: " + DropboxPrefsActivity.getErrorDisplayString(e));
            }

            // Every video gets the subtitle lookup; tracks change only when an album was inferred.
            for (DIDLObject toBeCorrected : entries) {
                if (toBeCorrected instanceof VideoItem) {
                    addSubtitles((VideoItem) toBeCorrected, fileMetadataList);
                } else if (albumInfo != null && toBeCorrected instanceof MusicTrack) {
                    applyAlbumInfo((MusicTrack) toBeCorrected, albumInfo);
                }
            }

            // An inferred album orders its tracks by the numbers parsed in applyAlbumInfo;
            // otherwise all items are sorted by title.
            if (albumInfo == null) {
                Collections.sort(entries, ContentDirectoryServiceImpl.DIDLOBJECT_TITLE_COLLATOR);
            } else {
                Collections.sort(entries, MediaItemMetadata.trackNumberComparator);
            }

            List<DIDLObject> children = new ArrayList<>();
            children.addAll(containers);
            children.addAll(entries);
            return children;
        } catch (DbxException decoderError) {
            throw new org.jupnp.support.contentdirectory.ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, DropboxPrefsActivity.getErrorDisplayString(decoderError));
        }
    }

    /**
     * The track number is parsed from the title before the shared album data is applied, which
     * gives trackNumberComparator numbers to sort by.
     */
    private void applyAlbumInfo(MusicTrack track, AlbumInfo albumInfo) {
        track.setOriginalTrackNumber(DIDLUtils.parseTrackNumber(track.getTitle()));
        albumInfo.applyTo(track);
    }

    String toDropboxId(String path) {
        return "db://" + path;
    }

    String getPathFromId(String id) {
        return containerId.substring(5);
    }
}
