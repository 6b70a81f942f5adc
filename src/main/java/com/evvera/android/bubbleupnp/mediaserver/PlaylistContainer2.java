/*
 * Turns a playlist file into a flat list of DIDL items for browsing. The parser is chosen from the
 * file extension, and the text encoding is guessed for m3u files. Each media entry becomes an item
 * in one of two ways. A local file entry goes through the content directory's file conversion, but
 * only when a base directory was given. An http or https entry becomes an audio, video or image
 * item whose URL points at the media server's redirect/proxy servlet. Mime types that cannot be
 * read from a URL path are probed once per host and cached.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.text.TextUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.servlet.RedirectOrProxyForwardServlet;

import androidx.documentfile.provider.DocumentFile;

import christophedelory.playlist.Media;
import christophedelory.playlist.SpecificPlaylist;
import christophedelory.playlist.SpecificPlaylistFactory;
import christophedelory.playlist.SpecificPlaylistProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import app.audio.MediaFormats;
import app.upnp.dlna.DlnaProtocols;
import com.ibm.icu.text.CharsetDetector;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.VideoItem;

import org.apache.commons.io.IOUtils;

public class PlaylistContainer2 extends ContentDirectoryServiceImpl.ContainerHandler {
    private static final Logger log = Logger.getLogger(PlaylistContainer2.class.getName());

	/**
	 * The cache is keyed by URI host, so every stream from one host reuses the first probe's
	 * result. A failed probe is stored as an empty StreamInfo so that the host is not probed
	 * again.
	 */
	Map<String, PlaylistUtils.StreamInfo> cache = new HashMap<>();
    final ContentDirectoryServiceImpl contentDirectory;
    final DocumentFile source;
    /**
     * This stays null when the container is built from a DocumentFile alone. In that case
     * file-scheme entries fall into the http branch and are discarded.
     */
    final File directory;

    PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, DocumentFile source) {
        this(cds, containerId, source, null);
    }

    private PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, DocumentFile source, File directory) {
        super(containerId);
        contentDirectory = cds;
        this.source = source;
        this.directory = directory;
    }

    PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, File arg0, File directory) {
        this(cds, containerId, DocumentFile.fromFile(arg0), directory);
    }

    private String resolveMimeType(URI uri) {
        String key = uri.getHost();
        PlaylistUtils.StreamInfo info = cache.get(key);
        if(info == null) {
            info = PlaylistUtils.getStreamInfo(uri, null);
            if (info == null)
                info = new PlaylistUtils.StreamInfo(null, false, null);
            cache.put(key, info);
        }

        return info.getMimeType();
    }

    @Override
	public List<DIDLObject> browse2(SortCriterion[] sortCriteria) throws Exception {

        String playlistName = source.getName();
		SpecificPlaylistProvider playlistFormat = SpecificPlaylistFactory.getInstance().findProviderByExtension(playlistName);
		
		if(playlistFormat == null)
			throw new Exception(String.format("unrecognized playlist format: %s", playlistName));

        InputStream is = null;
        try {
            // UTF-8 unless charset detection of an m3u file finds otherwise
            String encoding = "UTF-8";
            // The endsWith test matches "list.m3u" but not "list.m3u8", so m3u8 files skip
            // detection and are read as UTF-8.
            if(playlistName.endsWith("m3u")) {
                is = BubbleUpnpApp.getInstance2().getContentResolver().openInputStream(source.getUri());
                try {
                    CharsetDetector detector = new CharsetDetector();
                    detector.setText(is);
                    com.ibm.icu.text.CharsetMatch detectionResult = detector.detect();
                    if (detectionResult == null) {
                        log.info(String.format(Locale.US, "playlist: no charset detected"));
                        encoding = "Cp1252";
                    } else {
                        log.info(String.format(Locale.US, "playlist: encoding: %s, language: %s, confidence: %d", detectionResult.getName(), detectionResult.getLanguage(), detectionResult.getConfidence()));
                        // Any detected charset other than UTF-8, for example ISO-8859-1, is read
                        // as Cp1252.
                        if ("UTF-8".equals(detectionResult.getName())) {
                            log.warning("using UTF-8 encoding for m3u");
                        } else {
                            encoding = "Cp1252";
                        }
                    }
                } catch (IOException e) {
                    log.warning("charset detection failed: " + e);
                    encoding = "Cp1252";
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            log.info(String.format(Locale.US, "using encoding: %s", encoding));
            is = BubbleUpnpApp.getInstance2().getContentResolver().openInputStream(source.getUri());
            SpecificPlaylist decoder = playlistFormat.readFrom(is, encoding);
            if(decoder == null)
                throw new Exception(String.format("cannot read playlist: %s", playlistName));

            List<DIDLObject> l = new ArrayList<DIDLObject>();

            christophedelory.playlist.AbstractPlaylistComponent[] playlistEntries = decoder.toPlaylist().getRootSequence().getComponents();

            for(christophedelory.playlist.AbstractPlaylistComponent playlistEntry:playlistEntries) {
                // Checking the interrupt flag on every entry lets a cancelled browse stop partway
                // through a long playlist.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();

                // Components that are not Media, such as nested sequences, are skipped.
                if (!(playlistEntry instanceof Media))
                    continue;

                DIDLObject object = null;

                Media uriEntry = (Media) playlistEntry;

                try {
                    URI uri = uriEntry.getSource().getURI();
                    if (uri == null)
                        continue;

                    String scheme = uri.getScheme();
                    if (directory != null && "file".equals(scheme)) {
                        // new File(uri) throws IllegalArgumentException for file URIs it cannot
                        // map, such as one with a host part; that case is caught below.
                        File file = new File(uri);
                        if (!file.exists()) {
                            log.warning("file does not exist: " + file);
                            // As a fallback, the URI path is joined under the base directory. For
                            // example, file:/music/a.mp3 becomes <directory>/music/a.mp3.
                            file = new File(directory, uri.getPath());
                            if (!file.exists()){
                                log.warning("file does not exist: " + file);
                                continue;
                            }
                        }
                        object = contentDirectory.fileToDIDLObject(file, containerId, true, null);
                    } else {
                        String path = uri.getPath();
                        if (path == null || (!"http".equals(scheme) && !"https".equals(scheme))) {
                            log.warning(String.format("discarding unmanaged scheme in playlist: %s", scheme));
                            continue;
                        }

                        // The mime type is guessed from the path extension first, and the network
                        // probe is used only when that fails.
                        String mimeType = app.audio.MimeTypeUtils.getMimeType(uri.getPath());
                        if (mimeType == null)
                            mimeType = resolveMimeType(uri);

                        if (mimeType == null) {
                            log.warning(String.format("discarding http stream without mime-type: %s", uri));
                            continue;
                        }

                        // The resulting URL routes playback through the media server's
                        // redirect/proxy servlet instead of handing out the original URL.
                        String url = contentDirectory.getMediaServer().buildUrl(RedirectOrProxyForwardServlet.getServletPrefixPath(), uri.toString(), mimeType, true);
                        try {
                            Res res = new Res(DlnaProtocols.getProtocolInfo(mimeType), null, url);
                            // A random id means the same entry gets a different id on each browse.
                            String id = UUID.randomUUID().toString();
                            String title = uriEntry.getTitle();
                            if (TextUtils.isEmpty(title))
                                title = uri.getPath();
                            // Audio is checked before video, then image. A mime type matching none
                            // of them leaves object null, and the entry is dropped below.
                            if (app.audio.AudioFormats.isKnownMime(mimeType))
                                object = new MusicTrack(id, "parent", title, (String) null, (String) null, (String) null, res);
                            else if (MediaFormats.isVideoMimeType(mimeType))
                                object = new VideoItem(id, "parent", title, null, res);
                            else if (app.audio.ImageFormats.isImageMimeType(mimeType))
                                object = new ImageItem(id, "parent", title, null, res);
                        } catch (IllegalArgumentException e) {
                            // entry is skipped silently
                        }
                    }

                    // The instanceof check also filters out null and any non-item result from
                    // fileToDIDLObject.
                    if (object instanceof Item)
                        l.add(object);
                } catch (URISyntaxException e) {
                    log.warning(String.format("invalid URI in playlist: %s", e));
                } catch (IllegalArgumentException e) {
                    log.warning(String.format("cannot convert URI to file: %s", e));
                }
            }

            return l;
        } catch (Exception e) {
            // Every failure, including an interruption or an unreadable playlist, is rethrown as a
            // plain Exception that carries the container id.
            throw new Exception(String.format("could not read playlist: %s: %s", containerId, e));
        } finally {
            // This closes the parsing stream. When detection ran, the detection stream was already
            // closed earlier.
            IOUtils.closeQuietly(is);
        }
    }

}
