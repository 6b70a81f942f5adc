/*
 * Fills UPnP/DIDL item metadata (title, duration, album, artists, track number, genre, date,
 * bitrate) from a MetadataExtractor, and caches embedded cover art as files. Each extraction entry
 * point creates an extractor, sets its data source, reads values through applyMetadata or
 * fillMusicTrackMetadata, and releases the extractor in a finally block, even after an early
 * return. Values are only written where the item or resource lacks them, so earlier metadata is
 * never overwritten. Smaller helpers build album-art properties and dates, sort tracks, add
 * subtitle headers to HTTP responses, and classify DIDL objects by origin.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.net.Uri;
import android.provider.MediaStore;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.NowPlayingPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.FileUtils;
import com.evvera.upnp.utils.didl.DIDLItem;

import androidx.documentfile.provider.DocumentFile;

import app.audio.CommonUtils;
import app.audio.EmbeddedPicture;
import app.audio.MimeTypeUtils;
import app.audio.StopWatch;
import app.audio.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Person;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.lang3.StringUtils;

public class MediaItemMetadata {
    static private final Logger logger = Logger.getLogger(MediaItemMetadata.class.getName());

    // md5 key of the album (plus album artist or first artist) for tracks, of the title for videos
    static public String getItemKey(Item item) {
        String key = null;
        if (item instanceof VideoItem) {
            key = item.getTitle();
        } else if (item instanceof MusicTrack) {
            MusicTrack musicTrack = (MusicTrack) item;
            if (musicTrack.getAlbum() != null) {
                key = musicTrack.getAlbum();
                String albumArtist = null;
                // An artist with the "AlbumArtist" role wins over the first artist, so tracks of
                // one album share a key even when track artists differ.
                for(PersonWithRole personWithRole : musicTrack.getArtists()) {
                    if ("AlbumArtist".equals(personWithRole.getRole())) {
                        albumArtist = personWithRole.getName();
                        break;
                    }
                }
                if (albumArtist == null) {
                    Person firstArtist = musicTrack.getFirstArtist();
                    if (firstArtist != null)
                        albumArtist = firstArtist.getName();
                }
                if (albumArtist != null)
                    key += albumArtist;
            } else
                key = musicTrack.getTitle();

        }
        if (key != null)
            key = TimeUtils.md5(key);
        return key;
    }

    static public void addOriginalTrackNumber(Item item, int originalTrackNumber) {
        item.addProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(originalTrackNumber));
    }

    /**
     * Music tracks sort before any other object, and two non-tracks compare equal. Among tracks,
     * those without an original track number go last. For example, tracks numbered 3, none and 1
     * sort as 1, 3, none.
     */
    public static Comparator<DIDLObject> trackNumberComparator = new Comparator<DIDLObject>() {
        @Override
        public int compare(DIDLObject lhs, DIDLObject rhs) {
            if (!(lhs instanceof MusicTrack))
                return (rhs instanceof MusicTrack) ? 1 : 0;
            if (!(rhs instanceof MusicTrack))
                return -1;

            MusicTrack lhsTrack = (MusicTrack) lhs;
            MusicTrack rhsTrack = (MusicTrack) rhs;

            Integer lhsTrackNumber = lhsTrack.getOriginalTrackNumber();
            Integer rhsTrackNumber = rhsTrack.getOriginalTrackNumber();

            if (lhsTrackNumber == null && rhsTrackNumber == null)
                return 0;

            if (lhsTrackNumber == null)
                return 1;

            if (rhsTrackNumber == null)
                return -1;

            return lhsTrackNumber.compareTo(rhsTrackNumber);
        }
    };

    /**
     * Only fills fields the track or resource lacks, reading each missing value by its extractor
     * key. New artists are gathered in a copy of the track's artist array and written back only
     * when the list ends up non-empty.
     */
    public static void fillMusicTrackMetadata(MetadataExtractor retriever, MusicTrack musicTrack, Res res) {
        List<PersonWithRole> artists = new ArrayList<>(Arrays.asList(musicTrack.getArtists()));

        if (musicTrack.getAlbum() == null)
            musicTrack.setAlbum(retriever.extractMetadata(1));

        if (!hasArtistWithRole(artists, "AlbumArtist")) {
            String albumArtist = retriever.extractMetadata(13);
            if (!StringUtils.isEmpty(albumArtist))
                artists.add(new PersonWithRole(albumArtist, "AlbumArtist"));
        }

        // A null role here means a plain artist entry with no role, which hasArtistWithRole
        // matches only against artists whose role is also null.
        if (!hasArtistWithRole(artists, null)) {
            String mediaArtist = retriever.extractMetadata(2);
            if (!StringUtils.isEmpty(mediaArtist))
                artists.add(new PersonWithRole(mediaArtist));
        }

        if (res.getBitrate() == null) {
            String bitRateStr = retriever.extractMetadata(20);
            if (bitRateStr != null) {
                Long bitRate = CommonUtils.parseLongOrNull(bitRateStr);
                // The extracted bitrate is divided by 8 because DIDL res bitrate is in bytes per
                // second, so 320000 becomes 40000.
                if (bitRate != null)
                    res.setBitrate(bitRate / 8);
            }
        }

        if (musicTrack.getOriginalTrackNumber() == null) {
            String trackNumberStr = retriever.extractMetadata(0);
            if (trackNumberStr != null) {
                Integer trackNumber = CommonUtils.parseIntOrNull(trackNumberStr);
                // A value that fails to parse and has no single slash leaves trackNumber null, and
                // that null is still stored.
                if (trackNumber == null) {
                    // handle cases like "5/11"
                    String[] parts = trackNumberStr.split("/");
                    if (parts.length == 2)
                        trackNumber = CommonUtils.parseIntOrNull(parts[0]);
                }
                musicTrack.setOriginalTrackNumber(trackNumber);
            }
        }

        if (!hasArtistWithRole(artists, "Composer")) {
            String composer = retriever.extractMetadata(4);
            if (!StringUtils.isEmpty(composer))
                artists.add(new PersonWithRole(composer, "Composer"));

        }

        // Only a single genre is set, and only when the track has none.
        if (musicTrack.getGenres().length == 0) {
            String genre = retriever.extractMetadata(6);
            if (!StringUtils.isEmpty(genre))
                musicTrack.setGenres(new String[] {genre});

        }
        if (musicTrack.getDate() == null)
            addDate(musicTrack, retriever.extractMetadata(8));

        if (!artists.isEmpty()) {
            PersonWithRole[] artistsArr = new PersonWithRole[artists.size()];
            artists.toArray(artistsArr);
            musicTrack.setArtists(artistsArr);
        }
    }

    /**
     * A null profile adds a plain album-art URI; otherwise a dlna:profileID attribute carrying the
     * profile code is attached. A string that is not a valid URI is logged and no property is
     * added.
     */
    public static void addAlbumArtUri(DIDLObject item, String uri, DLNAProfiles profile) {
        if(uri == null)
            return;

        try {
            URI albumArtURI = new URI(uri);
            List<DIDLObject.Property<DIDLAttribute>> attrProperties = new ArrayList<>();

            if (profile == null) {
                item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(albumArtURI));
            } else {
                attrProperties.add(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", profile.getCode())));
                item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(albumArtURI, attrProperties));
            }
        } catch (Throwable e) {
            logger.warning("invalid album art url: " + e);
        }
    }

    /**
     * A four-character value such as "1999" becomes "1999-01-01"; any other string is stored
     * unchanged.
     */
    public static void addDate(DIDLObject item, String date) {
        if (date == null)
            return;

        if (date.length() == 4)
            date = date + "-01-01";
        item.addProperty(new DIDLObject.Property.DC.DATE(date));
    }

    /**
     * Writes the picture to the image cache as "<item key>.<extension>" and returns that file. It
     * returns null when there is no picture, no cache directory, no extension for the MIME type,
     * no item key, or when parsing or writing fails.
     */
    static public File saveEmbeddedPicture(MetadataExtractor retriever, Item item) {
        byte[] aart = retriever.getEmbeddedPicture();
        if (aart == null || aart.length == 0)
            return null;

        try {
            EmbeddedPicture embeddedPicture = new EmbeddedPicture(aart);
            logger.info("found embedded picture: " + embeddedPicture);

            String imageCacheDir = BubbleUpnpApp.getImageCacheDir();

            String extension = MimeTypeUtils.getExtension(embeddedPicture.getMimeType());
            if (imageCacheDir == null || extension == null) {
                return null;
            }

            String key = MediaItemMetadata.getItemKey(item);
            if (key == null)
                return null;

            String fileName = String.format("%s.%s", key, extension);
            boolean saved = false;
            File coverFile = new File(imageCacheDir, fileName);

            // An existing file of the same byte length is treated as already saved and is not
            // rewritten, so items sharing a key reuse one cover file.
            if (coverFile.exists() && aart.length == coverFile.length()) {
                saved = true;
            } else {
                try {
                    CommonUtils.writeBytes(coverFile, aart);
                    logger.info(String.format("saved file '%s'", coverFile));
                    saved = true;
                } catch (IOException e) {
                    logger.warning(String.format("cannot save file '%s': %s", coverFile, e));
                }
            }

            if (saved) {
                return coverFile;
            }
        } catch (IOException e) {
            logger.warning("failed to get image info: " + e);
        }
        return null;
    }

    /**
     * Reads the picture from the item's first resource; the extractor is released in the finally
     * block even when setting the source fails.
     */
    static public File extractEmbeddedPicture(Item item) {
        MetadataExtractor retriever = com.evvera.android.bubbleupnp.AppUtils.createDefaultServerHandler();
        try {
            try {
                retriever.setDataSource(item.getFirstResource().getValue(), new HashMap<String, String>());
            } catch (Exception e) {
                logger.warning(String.format("cannot set data source: %s", e));
                return null;
            }

            return saveEmbeddedPicture(retriever, item);
        } finally {
            retriever.release();
        }
    }

    /**
     * Returns the saved cover file only for a music track when extractAlbumArt is set; image
     * items, a failed data source and all other cases return null after the metadata is filled.
     */
    static public File extractMetadata(Item item, Map<String, String> sourceHeaders, Res res, boolean extractAlbumArt) {
        if (item instanceof ImageItem)
            return null;

        // A null header map is replaced with an empty one before it reaches setDataSource.
        if (sourceHeaders == null)
            sourceHeaders = new HashMap<>();

        MetadataExtractor retriever = com.evvera.android.bubbleupnp.AppUtils.createDefaultServerHandler();
        try {
            try {
                retriever.setDataSource(res.getValue(), sourceHeaders);
            } catch (Exception e) {
                logger.warning(String.format("cannot set data source '%s': %s", res.getValue(), e));
                return null;
            }

            if (item.getTitle() == null) {
                String title = retriever.extractMetadata(7);
                if (title != null)
                    item.setTitle(title);
            }

            if (res.getDuration() == null) {
                String durationMsStr = retriever.extractMetadata(9);
                if (durationMsStr != null) {
                    Long durationMs = CommonUtils.parseLongOrNull(durationMsStr);
                    if (durationMs != null)
                        res.setDuration(TimeUtils.formatTime((long) Math.ceil(durationMs / 1000.0), true, true) + ".000");
                }
            }

            if (item instanceof MusicTrack) {
                fillMusicTrackMetadata(retriever, (MusicTrack) item, res);

                if (extractAlbumArt)
                    return saveEmbeddedPicture(retriever, item);
            }

        } finally {
            retriever.release();
        }
        return null;
    }

    /**
     * Runs the extraction on a single named thread and waits up to 500 ms for it. On timeout the
     * executor is interrupted with shutdownNow and the caller returns without the metadata. Image
     * items, platform versions before Marshmallow and sources that MediaFileDataSource does not
     * support are skipped.
     */
    static public void extractItemMetadataAsync(final DocumentFile source, final Item item, final Res res) {
        if (item instanceof ImageItem) {
            return;
        }

        if (!AppUtils.isMarshmallowOrLater())
            return;

        if (!MediaFileDataSource.supportsFile(source))
            return;

        ExecutorService executorService = Executors.newSingleThreadExecutor(
                new com.google.android.gms.common.util.concurrent.NamedThreadFactory("ExtractItemMetadata-DocumentFile"));

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                StopWatch stopWatch = new StopWatch();
                MetadataExtractor retriever = com.evvera.android.bubbleupnp.AppUtils.createDefaultServerHandler();
                try {
                    try {
                        retriever.setDataSource(res.getValue(), new HashMap<String, String>());
                    } catch (Exception e) {
                        logger.warning(String.format("cannot set data source '%s': %s", source.getUri(), e));
                        return;
                    }

                    // The document's display name is passed so applyMetadata can recognise a title
                    // that only repeats the file name.
                    applyMetadata(retriever, item, res, source.getName());
                } finally {
                    retriever.release();
                    // The elapsed time is logged in the finally block, so failed and successful
                    // runs are both timed.
                    stopWatch.logElapsed(String.format("setDataSource(%s)", source.getName()));
                }
            }
        });

        try {
            // shutdown stops new tasks but lets the submitted one finish; awaitTermination then
            // bounds how long the caller blocks.
            executorService.shutdown();
            if (!executorService.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                logger.warning(String.format("extractItemMetadata failed (timeout): %s", source.getName()));
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.warning("extractItemMetadata interrupted");
        }
    }

    /**
     * Shared by the DocumentFile and File paths. It differs from extractMetadata in that it also
     * replaces a music track's title when that title equals the file name, and it never saves
     * album art.
     */
    private static void applyMetadata(MetadataExtractor retriever, Item item, Res res, String filename) {
        // For example, a track titled "song.mp3" read from "song.mp3" gets the embedded title,
        // while one titled "Intro" keeps it.
        if (item.getTitle() == null || ((item instanceof MusicTrack) && item.getTitle().equals(filename))) {
            String title = retriever.extractMetadata(7);
            if (title != null)
                item.setTitle(title);
        }

        if (res.getDuration() == null) {
            String durationMsStr = retriever.extractMetadata(9);
            if (durationMsStr != null) {
                Long durationMs = CommonUtils.parseLongOrNull(durationMsStr);
                if (durationMs != null)
                    res.setDuration(TimeUtils.formatTime((long) Math.ceil(durationMs / 1000.0), true, true) + ".000");
            }
        }

        if (item instanceof MusicTrack)
            MediaItemMetadata.fillMusicTrackMetadata(retriever, (MusicTrack)item, res);
    }

    /**
     * The extractor is chosen with getHandlerForItem rather than the default handler. Data comes
     * from the resource value; the File is only used in the log message and for its name.
     */
    static public void extractMetadataFromFile(File file, Item item, Res res) {
        if (item instanceof ImageItem)
            return;

        MetadataExtractor retriever = com.evvera.android.bubbleupnp.AppUtils.getHandlerForItem(item);
        try {
            try {
                retriever.setDataSource(res.getValue(), new HashMap<String, String>());
            } catch (Exception e) {
                logger.warning(String.format("cannot set data source '%s': %s", file, e));
                return;
            }
            applyMetadata(retriever, item, res, file.getName());
        } finally {
            retriever.release();
        }
    }


    static public byte[] getPictureBytes(String mediaItemUrl) {
        return fetchPictureBytes(mediaItemUrl, new HashMap<String, String>());
    }

    /**
     * Returns the raw embedded picture bytes, or null when the source cannot be opened or holds no
     * picture; nothing is written to disk.
     */
    static public byte[] fetchPictureBytes(String mediaItemUrl, Map<String, String> sourceHeaders) {
        MetadataExtractor retriever = com.evvera.android.bubbleupnp.AppUtils.createDefaultServerHandler();
        try {
            try {
                if (sourceHeaders == null)
                    sourceHeaders = new HashMap<>();
                retriever.setDataSource(mediaItemUrl, sourceHeaders);
            } catch (Exception e) {
                logger.warning(String.format("cannot set data source '%s': %s", mediaItemUrl, e));
                return null;
            }

            byte[] aart = retriever.getEmbeddedPicture();
            if (aart != null && aart.length != 0) {
                return aart;
            }

        } finally {
            retriever.release();
        }
        return null;
    }


    /**
     * Integer division truncates the milliseconds, so 61500 ms gives 61 seconds, unlike the
     * extraction paths, which round up.
     */
    public static String formatDuration(long timeMs) {
        return TimeUtils.formatTime(timeMs / 1000, true, true) + ".000";
    }

    /**
     * Matches the content format exactly against the large PNG and JPEG profiles; any other format
     * gives null, which addAlbumArtUri treats as no profile.
     */
    public static DLNAProfiles getImageProfile(String contentFormat) {
        if (DLNAProfiles.PNG_LRG.getContentFormat().equals(contentFormat))
            return DLNAProfiles.PNG_LRG;
        if (DLNAProfiles.JPEG_LRG.getContentFormat().equals(contentFormat))
            return DLNAProfiles.JPEG_LRG;
        return null;
    }

    /**
     * Adds CaptionInfo.sec and CaptionInfoEx.sec headers only when the resource has a cached
     * subtitle URL, the request sent either caption-info header with value "1", and the preference
     * enables UPnP AV subtitles. Both headers carry the same URL.
     */
    static public void addCaptionHeaders(HttpServletRequest request, HttpServletResponse response, Map<String, String> subtitleCache, String resourceUri) {
        if (resourceUri == null)
            return;

        String captionUrl = subtitleCache.get(resourceUri);
        if (captionUrl == null) {
            logger.warning("could not find subtitle in cache for path: " + resourceUri);
            return;
        }

        String captionInfoSecHeader = request.getHeader("getcaptioninfo.sec");
        String captionInfoExSecHeader = request.getHeader("getcaptioninfoex.sec");
        // Either request header set to "1" is enough; absent headers or other values skip the
        // response headers without logging.
        if (!"1".equals(captionInfoSecHeader) && !"1".equals(captionInfoExSecHeader))
            return;

        if (!NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled()) {
            logger.info("CaptionInfo.sec: not set, disabled by conf");
            return;
        }
        response.setHeader("CaptionInfo.sec", captionUrl);
        response.setHeader("CaptionInfoEx.sec", captionUrl);
        logger.info("CaptionInfo.sec: " + captionUrl);
    }

    /**
     * A null role matches only artists without a role, and a non-null role needs an exact,
     * case-sensitive match; an empty list returns false.
     */
    public static boolean hasArtistWithRole(List<PersonWithRole> artists, String role) {
        for (PersonWithRole artist : artists) {
            if (role == null && artist.getRole() == null)
                return true;
            if (role != null && artist.getRole() != null && role.equals(artist.getRole()))
                return true;
        }
        return false;
    }

    public static boolean isExternalMediaStoreItem(DIDLItem item) {
        // The item id must start with a slash, the first path segment of the external audio
        // content URI, and another slash.
        return item.getId().startsWith(String.format("/%s/", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPathSegments().get(0)));
    }

    /**
     * Returns true when any of the five directory-type checks claims the object, tested in order;
     * otherwise false.
     */
    public static boolean isLocalMediaObject(com.evvera.upnp.utils.didl.DIDLObject didlObject) {
        if (DropboxFolderContainer.isDropboxObject(didlObject))
            return true;
        if (GoogleDriveDirectory.isGdriveItem(didlObject))
            return true;
        if (OneDriveDirectory.isOneDriveDidlObject(didlObject))
            return true;
        if (BoxDirectory.isBoxObject(didlObject))
            return true;
        if (GooglePhotosDirectory.isGphotosItem(didlObject))
            return true;
        return false;
    }

    /**
     * Uses a separate set of directory checks that take the other DIDLObject type, returning true
     * on the first match.
     */
    public static boolean isRemoteMediaObject(DIDLObject object) {
        if (DropboxFolderContainer.isDropboxItem(object))
            return true;
        if (GoogleDriveDirectory.isGdriveObject(object))
            return true;
        if (OneDriveDirectory.isOneDriveObject(object))
            return true;
        if (BoxDirectory.isBoxObject2(object))
            return true;
        if (GooglePhotosDirectory.isGphotosObject(object))
            return true;
        return false;
    }

    /**
     * A null object is never playable, and neither is any object that isSpecialObject claims.
     */
    public static boolean isPlayableObject(com.evvera.upnp.utils.didl.DIDLObject didlObject) {
        return didlObject != null && !isSpecialObject(didlObject);
    }

    public static boolean isSpecialObject(com.evvera.upnp.utils.didl.DIDLObject didlObject) {
        if (TidalRootContainer.isTidalObject(didlObject))
            return true;
        return QobuzContentProvider.isQobuzObject(didlObject);
    }

    public static boolean isExcludedObject(DIDLObject didlObject) {
        if (TidalRootContainer.isTidalEntry(didlObject))
            return true;
        return QobuzContentProvider.isQobuzModelObject(didlObject);
    }

    /**
     * True for media store ids; otherwise the id is parsed as a URI and checked for the file
     * scheme via FileUtils.
     */
    public static boolean isLocalOrContentItem(DIDLItem item) {
        if (isExternalMediaStoreItem(item))
            return true;
        Uri uri = Uri.parse(item.getId());
        if (FileUtils.isFileUri(uri))
            return true;
        return false;
    }

    /**
     * Null or malformed URLs, and URLs without a host, return false. Two hosts match by substring,
     * so subdomains count, while the third must match exactly.
     */
    public static boolean isVkUrl(String url) {
        if (url == null)
            return false;
        try {
            URL aURL = new URL(url);

            String host = aURL.getHost();
            if (host == null)
                return false;

            return host.contains("my.mail.ru") || host.contains("vk.me") || "vk.com".equals(host);
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}
