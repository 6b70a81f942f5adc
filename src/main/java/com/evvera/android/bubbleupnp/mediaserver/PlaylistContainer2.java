package com.evvera.android.bubbleupnp.mediaserver;

import com.amazon.whisperlink.util.StringUtil;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.PlaylistUtils;
import com.evvera.android.bubbleupnp.mediaserver.servlet.RedirectOrProxyForwardServlet;

import i.j.a.b;

import j.e.d;
import j.e.h_2;
import j.e.i_2;
import j.e.j_2;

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
import k.o.a.a.a;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.item.VideoItem;

import s.a.a.b.f;

public class PlaylistContainer2 extends ContentDirectoryServiceImpl.ContainerHandler {
    private static final Logger log = Logger.getLogger(PlaylistContainer2.class.getName());

	Map<String, PlaylistUtils.StreamInfo> cache = new HashMap<>();
    final ContentDirectoryServiceImpl contentDirectory;
    final b source;
    final File directory;

    PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, b source) {
        this(cds, containerId, source, null);
    }

    private PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, b source, File directory) {
        super(containerId);
        contentDirectory = cds;
        this.source = source;
        this.directory = directory;
    }

    PlaylistContainer2(ContentDirectoryServiceImpl cds, String containerId, File arg0, File directory) {
        this(cds, containerId, b.h(arg0), directory);
    }

    private String resolveMimeType(URI uri) {
        // Probe results are cached per host, not per URI, so every stream on one host shares the
        // first mime type found there.
        String key = uri.getHost();
        PlaylistUtils.StreamInfo info = cache.get(key);
        if(info == null) {
            info = PlaylistUtils.getStreamInfo(uri, null);
            // A failed probe is cached too, so that host is not probed again.
            if (info == null)
                info = new PlaylistUtils.StreamInfo(null, false, null);
            cache.put(key, info);
        }

        return info.getMimeType();
    }

    @Override
	public List<DIDLObject> browse2(SortCriterion[] sortCriteria) throws Exception {

        String playlistName = source.k();
		j_2 playlistFormat = i_2.c().a(playlistName);
		
		if(playlistFormat == null)
			throw new Exception(String.format("unrecognized playlist format: %s", playlistName));

        InputStream is = null;
        try {
            // UTF-8 unless charset detection of an m3u file finds otherwise
            String encoding = "UTF-8";
            // Only names ending in "m3u" get charset detection; "m3u8" and other formats are read
            // as UTF-8.
            if(playlistName.endsWith("m3u")) {
                is = BubbleUpnpApp.getInstance2().getContentResolver().openInputStream(source.n());
                try {
                    a detector = new a();
                    detector.d(is);
                    k.o.a.a.b detectionResult = detector.b();
                    if (detectionResult == null) {
                        log.info(String.format(Locale.US, "playlist: no charset detected"));
                        // No detected charset, or any charset other than UTF-8, or a detection
                        // error, all fall back to Cp1252.
                        encoding = "Cp1252";
                    } else {
                        log.info(String.format(Locale.US, "playlist: encoding: %s, language: %s, confidence: %d", detectionResult.d(), detectionResult.c(), detectionResult.b()));
                        if ("UTF-8".equals(detectionResult.d())) {
                            log.warning("using UTF-8 encoding for m3u");
                        } else {
                            encoding = "Cp1252";
                        }
                    }
                } catch (IOException e) {
                    log.warning("charset detection failed: " + e);
                    encoding = "Cp1252";
                } finally {
                    f.b(is);
                }
            }
            log.info(String.format(Locale.US, "using encoding: %s", encoding));
            is = BubbleUpnpApp.getInstance2().getContentResolver().openInputStream(source.n());
            h_2 decoder = playlistFormat.readFrom(is, encoding);
            if(decoder == null)
                throw new Exception(String.format("cannot read playlist: %s", playlistName));

            List<DIDLObject> l = new ArrayList<DIDLObject>();

            j.e.a[] playlistEntries = decoder.toPlaylist().b().h();

            for(j.e.a playlistEntry:playlistEntries) {
                // Checked per entry so a cancelled browse of a long playlist stops early; the
                // interrupt is rethrown as a plain Exception below.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();

                if (!(playlistEntry instanceof d))
                    continue;

                DIDLObject object = null;

                d uriEntry = (d) playlistEntry;

                try {
                    URI uri = uriEntry.h().b();
                    if (uri == null)
                        continue;

                    String scheme = uri.getScheme();
                    // Without a directory, file URIs reach the else branch and are discarded as an
                    // unmanaged scheme.
                    if (directory != null && "file".equals(scheme)) {
                        File file = new File(uri);
                        if (!file.exists()) {
                            log.warning("file does not exist: " + file);
                            // Fallback treats the URI path as relative to the playlist directory,
                            // e.g. file:/music/a.mp3 with directory /sdcard/pl tries
                            // /sdcard/pl/music/a.mp3.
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

                        // The mime type comes from the path first; the network probe runs only
                        // when the path gives none.
                        String mimeType = app.audio.MimeTypeUtils.getMimeType(uri.getPath());
                        if (mimeType == null)
                            mimeType = resolveMimeType(uri);

                        if (mimeType == null) {
                            log.warning(String.format("discarding http stream without mime-type: %s", uri));
                            continue;
                        }

                        // http and https entries are served through a URL the media server builds
                        // under the redirect-or-proxy servlet prefix.
                        String url = contentDirectory.getMediaServer().v(RedirectOrProxyForwardServlet.getServletPrefixPath(), uri.toString(), mimeType, true);
                        try {
                            Res res = new Res(DlnaProtocols.getProtocolInfo(mimeType), null, url);
                            // Ids are random, so the same entry gets a new id on every browse.
                            String id = UUID.randomUUID().toString();
                            String title = uriEntry.g();
                            if (StringUtil.isEmpty(title))
                                title = uri.getPath();
                            // A mime type matching none of the three kinds leaves object null, and
                            // the entry is dropped below.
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

                    // Also drops null or non-Item results of fileToDIDLObject.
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
            // Every failure is rethrown with only its message text and the container id; the
            // original exception is not attached as cause.
            throw new Exception(String.format("could not read playlist: %s: %s", containerId, e));
        } finally {
            f.b(is);
        }
    }

}
