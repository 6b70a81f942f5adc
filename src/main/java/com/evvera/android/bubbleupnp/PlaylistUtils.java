/*
 * Static helpers for three jobs. The first probes a stream URL with an HTTP GET to find its mime
 * type and seekability and, if the body is an audio playlist, its parsed entries. The second
 * lists, loads, renames and saves playlists stored as name.dpl files in the app's playlists
 * directory. The third builds dialogs to add a stream URL, edit an item's metadata and enter a
 * playlist name. Every file helper first asks BubbleUpnpApp for the playlists directory and gives
 * up when it is null. The URL probe uses the app's shared HTTP client.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.FilePlaylistContainer;
import com.evvera.upnp.utils.didl.LinnPlaylist;
import com.real1.bebin2tv.R;

import playlist.parser.Playlist;
import playlist.parser.PlaylistParser;
import playlist.parser.PlaylistParserFactory;
import playlist.parser.readers.PlaylistReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.HttpUtils;
import app.audio.MediaFormats;
import app.audio.StopWatch;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import org.jupnp.registry.Registry;

public class PlaylistUtils {

    /**
     * Called after the edit dialog has already written the new values into the item.
     */
    public static interface ItemEditListener {
        void onItemEdited(DIDLItem item);
    }

    /**
     * Receives a name that has already passed isValidPlaylistName.
     */
    public static interface NameListener {
        void onNameEntered(String name);
    }

    static private final Logger logger = Logger.getLogger(PlaylistUtils.class.getName());

    /**
     * Result of getStreamInfo. stream is set only when the response body was parsed as a playlist.
     * mimeType can be null when the server sent no Content-Type or sent an unusable one.
     */
    static public class StreamInfo {
        boolean seekable;
        Playlist stream;
        String mimeType;

        public StreamInfo(String mimeType, boolean seekable, Playlist stream) {
            this.mimeType = mimeType;
            this.seekable = seekable;
            this.stream = stream;
        }

        public String getMimeType() {
            return mimeType;
        }

        public Playlist getStream() {
            return stream;
        }

        public boolean isSeekable() {
            return seekable;
        }
    }

    /**
     * Returns null when the request fails, when the status is not 2xx, or when a detected playlist
     * cannot be read. In every other case it returns a StreamInfo, even if no mime type could be
     * found.
     */
    static public StreamInfo getStreamInfo(URI uri, Map<String, String> headers) {
        cz.msebera.android.httpclient.client.methods.HttpGet request = new cz.msebera.android.httpclient.client.methods.HttpGet(uri);

        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // A header cannot be added without a name, so entries with a null key are skipped.
                // A null value is passed on as given.
                if (e.getKey() == null) {
                    continue;
                }
                request.addHeader(e.getKey(), e.getValue());
            }
        }

        StopWatch sw = new StopWatch();

        try {

            logger.info("getInfoFromGetRequest started...: " + uri);

            HttpResponse response;
            try {
                // Catching Throwable turns any failure of the request, runtime errors included,
                // into a null result instead of an exception.
                response = BubbleUpnpApp.getInstance2().getHttpClient().execute(request);
            } catch (Throwable e) {
                logger.warning("executing request " + uri + " failed: " + e);
                return null;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            // Integer division checks the status class: 206 / 100 is 2 and passes, while 302 / 100
            // is 3 and is rejected.
            if (statusCode / 100 != 2) {
                logger.warning("getInfoFromGetRequest: got http error: " + statusCode);
                return null;
            }

            Playlist stream = null;
            // Seekability is worked out before the Content-Type checks, so it is reported even
            // when the type is missing.
            boolean seekable = HttpUtils.isSeekable(response, uri.toString());
            String mimeType;

            Header mimeTypeHeader = response.getFirstHeader("Content-Type");

            if (mimeTypeHeader == null || mimeTypeHeader.getValue() == null) {
                logger.warning("no mime-type found (no Content-Type header)");
                // A missing type still yields a StreamInfo, carrying only the seekable flag.
                return new StreamInfo(null, seekable, null);
            }

            mimeType = mimeTypeHeader.getValue();

            // Only the first matching branch applies. Every HLS variant is normalised to one
            // canonical type so callers need to compare against just one value.
            if (MediaFormats.isHlsMimeType(mimeType)) {
                mimeType = "application/vnd.apple.mpegurl";
            } else if (mimeType.equals("application/octet-stream") && org.apache.commons.lang3.StringUtils.isEmpty(uri.getPath()) && uri.getHost() != null && CommonUtils.isPrivateIp(uri.getHost())) {
                // sop stream
                logger.info("Sop to http stream detected => video/mp2t");
                mimeType = "video/mp2t";
            } else if (mimeType.equals("application/octet-stream") && uri.getPath() != null && uri.getPath().startsWith("/content/") && CommonUtils.isPrivateIp(uri.getHost())) {
                logger.info("Acestream detected => video/mp2t");
                mimeType = "video/mp2t";
            } else if (mimeType.equals("application/octet-stream") && (mimeTypeHeader = response.getFirstHeader("Server")) != null && mimeTypeHeader.getValue() != null && mimeTypeHeader.getValue().startsWith("udpxy")) {
                logger.info("udpxy detected => video/mp2t");
                // udpxy
                mimeType = "video/mp2t";
            } else if (mimeType.equals("application/octet-stream") && "vk.com".equals(uri.getHost())) {
                logger.info("vk.com detected => video/mp4");
                mimeType = "video/mp4";
            } else if (mimeType.equals("application/octet-stream") && (mimeTypeHeader = response.getFirstHeader("Server")) != null &&
                    "Astra".equals(mimeTypeHeader.getValue())) {
                logger.info("Astra server detected => video/mp2t");
                mimeType = "video/mp2t";
            } else if ( mimeType.equals("application/octet-stream") && "streams.iptv.zone".equals(uri.getHost())) {
                logger.info("streams.iptv.zone detected => video/mp2t");
                mimeType = "video/mp2t";
            } else if (mimeType.equals("application/octet-stream") &&
                    ("127.0.0.1".equals(uri.getHost()) || "stream-resolver.example".equals(uri.getHost())) &&
                    uri.getPath() != null && uri.getPath().startsWith("/extractstreamurl")) {
                try {
                    // Follows the redirect from the local resolver endpoint. Only a final host
                    // ending in the matched domain switches the type to audio/mpeg; any other
                    // outcome keeps octet-stream.
                    String redirectedUrl = HttpUtils.getFinalUrl(BubbleUpnpApp.getInstance2().getHttpClient(), 1,
                            uri.toString(), 2000);
                    if (redirectedUrl != null) {
                        URL url = new URL(redirectedUrl);
                        if (url.getHost() != null && url.getHost().endsWith("soundcloud.com")) {
                            logger.info("soundcloud.com detected => audio/mpeg");
                            mimeType = "audio/mpeg";
                        }
                    }
                } catch (IOException e) {
                    logger.warning("failure: " + e);
                }
            } else if (mimeType.equals("application/octet-stream")) {
                // any other octet-stream response keeps its Content-Type
            } else if ( mimeType.equals("application/ogg") && uri.getHost() != null && uri.getHost().endsWith("radioparadise.com")) {
                mimeType = "audio/x-ogg";
                logger.info(String.format("Radio Paradise detected %s => %s", mimeTypeHeader.getValue(), mimeType));
            } else if (mimeType.contains("/")) {
                // now that we have a Content-Type which looks like a mime-type, we can check if it's an audio playlist

                PlaylistParser player = PlaylistParserFactory.getInstance().getParserForMimeType(mimeType);

                if (player == null && uri.getPath() != null) {
                    player = PlaylistParserFactory.getInstance().getParserForPath(uri.getPath());
                }

                if (player != null) {
                    // The Content-Encoding header value is passed to the reader as the charset and
                    // may be null.
                    Header ctEnc = response.getEntity().getContentEncoding();
                    String charset = (ctEnc == null ? null : ctEnc.getValue());
                    logger.info(String.format("detected playlist URL (%s / %s) : %s", mimeType, charset, player.getClass().getSimpleName()));

                    try {
                        // The body has to be read here, before the finally block aborts the
                        // request and releases the connection.
                        stream = player.readFrom(response.getEntity().getContent(), charset);
                        if (stream == null) {
                            logger.warning(String.format("invalid playlist: %s", uri));
                            return null;
                        }
                    } catch (PlaylistReader.HlsPlaylistException e) {
                        // the reader identified an HLS stream
                        mimeType = "application/vnd.apple.mpegurl";
                    } catch (Exception | OutOfMemoryError e) {
                        logger.warning(String.format("could not read playlist: %s: %s", uri, e));
                        if (!(e instanceof OutOfMemoryError)) {
                            return null;
                        }
                    }
                }
            } else if ("None".equals(mimeType)) {
                logger.warning("substituting mime-type None => video/mp2t");
                mimeType = "video/mp2t";
            } else {
                logger.warning(String.format("discarding bogus mime-type: %s", mimeType));
                mimeType = null;
            }

            return new StreamInfo(mimeType, seekable, stream);
        } finally {
            // Aborting in finally runs on every path, the early returns included, so any unread
            // body is dropped and the connection is released.
            request.abort();

            sw.logElapsed("getInfoFromGetRequest");
        }
    }

    /**
     * Hides the three reserved files that isValidPlaylistName also refuses as user playlist names.
     */
    static final public FilenameFilter playlistFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return !name.equals("playlist.dpl") && !name.equals("openhome_playlist.dpl") && !name.equals("recent.dpl");
        }
    };

    static public File[] getDefaultPlaylistFiles() {
        return getFilteredPlaylistFiles(playlistFilter);
    }

    /**
     * Returns null when the directory is unavailable or listFiles fails. Only .dpl files are kept,
     * and a null filter accepts every one of them.
     */
    static public File[] getFilteredPlaylistFiles(final FilenameFilter filter) {
        String playlistsDir = BubbleUpnpApp.getPlaylistsDir();
        if (playlistsDir == null) {
            return null;
        }

        return new File(playlistsDir).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (!name.endsWith(".dpl")) {
                    return false;
                }
                return filter == null || filter.accept(dir, name);
            }
        });
    }

    static public List<String> getDefaultPlaylistNames() {
        return getFilteredPlaylistNames(playlistFilter);
    }

    /**
     * Never returns null: it gives an empty list when nothing can be listed, otherwise the names
     * without extension in sorted order.
     */
    static public List<String> getFilteredPlaylistNames(FilenameFilter filter) {
        List<String> playlistNames = new ArrayList<String>();
        File[] playlistFiles = getFilteredPlaylistFiles(filter);
        if (playlistFiles != null) {
            for (File file : playlistFiles) {
                playlistNames.add(CommonUtils.withoutExtension(file.getName()));
            }
            Collections.sort(playlistNames);
        }
        return playlistNames;
    }

    /**
     * Reads name.dpl from the playlists directory, the same path savePlaylist writes. Returns null
     * when the directory is unavailable or on any read or parse error. When rewriter is given,
     * replaceIpAddress is called on each item before it is returned.
     */
    static public List<DIDLItem> loadPlaylist(Registry rewriter, String name) {
        String playlistsDir = BubbleUpnpApp.getPlaylistsDir();
        if (playlistsDir == null) {
            logger.warning("playlist dir not writable, not loading");
            return null;
        }
        String playlistFilePath = playlistsDir + "/" + name + ".dpl";
        try {
            String xml = CommonUtils.readStreamAsText(new FileInputStream(playlistFilePath));
            LinnPlaylist linnPlaylist = new LinnPlaylist(xml);
            logger.info("loaded " + playlistFilePath);
            List<DIDLItem> items = linnPlaylist.getItems();
            if (rewriter != null) {
                for (DIDLItem item : items) {
                    item.replaceIpAddress(rewriter);
                }
            }
            return items;
        } catch (Exception e) {
            logger.warning("could not load playlist: " + e);
            return null;
        }
    }

    /**
     * Returns the result of File.renameTo, or false when there is no playlists directory.
     */
    static public boolean renamePlaylist(String oldName, String newName) {
        String playlistsDir = BubbleUpnpApp.getPlaylistsDir();
        if (playlistsDir == null) {
            return false;
        }
        File from = new File(playlistsDir, oldName + ".dpl");
        File to = new File(playlistsDir, newName + ".dpl");
        return from.renameTo(to);
    }

    /**
     * Writes the whole file from items, replacing any earlier content. Returns false when there is
     * no directory or saving throws.
     */
    static public boolean savePlaylist(String name, Collection<DIDLItem> items) {
        String playlistsDir = BubbleUpnpApp.getPlaylistsDir();
        if (playlistsDir == null) {
            logger.warning("playlist dir not writable, not saving");
            return false;
        }
        String playlistFilePath = playlistsDir + "/" + name + ".dpl";
        FilePlaylistContainer playlistContainer = new FilePlaylistContainer(new File(playlistFilePath), null);

        DIDLLite didllite = new DIDLLite();
        for (DIDLItem item : items) {
            didllite.addObject(item);
        }
        playlistContainer.addChildren(didllite, false);
        try {
            playlistContainer.savePlaylist();
        } catch (Exception e) {
            logger.warning("could not save " + playlistFilePath + ": " + e);
            return false;
        }
        return true;
    }

    /**
     * Loads, appends and saves the whole file again, showing a toast for each outcome. New items
     * go after the existing ones and duplicates are kept. Items that were loaded with a rewriter
     * are saved back with their rewritten addresses.
     */
    static public boolean addToPlaylist(Registry rewriter, String name, List<DIDLItem> items) {
        List<DIDLItem> playlistItems = loadPlaylist(rewriter, name);
        if (playlistItems == null) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.could_not_load_playlist));
            return false;
        }
        playlistItems.addAll(items);
        if (savePlaylist(name, playlistItems)) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.added_to_playlist));
            return true;
        } else {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.could_not_save_playlist));
            return false;
        }
    }

    /**
     * Does nothing when either argument is null, so callers may pass a service that is not yet
     * bound.
     */
    static public void showAddUrlDialog(final Activity activity, final AndroidUpnpService upnpService) {
        if (activity == null || upnpService == null) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View playlistDialogView = inflater.inflate(R.layout.add_url_dialog, null);
        final EditText url = (EditText) playlistDialogView.findViewById(R.id.url);

        TextView urlLabel = (TextView) playlistDialogView.findViewById(R.id.url_label);
        urlLabel.setLinksClickable(true);
        urlLabel.setMovementMethod(LinkMovementMethod.getInstance());
        urlLabel.setText(Html.fromHtml(activity.getString(R.string.add_stream_url_label, activity.getString(R.string.app_name)) + "<br>"));

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        builder.setTitle(R.string.add_stream_url);
        builder.setView(playlistDialogView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    URI uri = new URI(url.getText().toString());
                    String scheme = uri.getScheme();

                    if (!"http".equals(scheme) && !"https".equals(scheme)) {
                        AppUtils.showShortToast(activity, activity.getString(R.string.invalid_stream_url_not_http));
                        return;
                    }

                    String uriStr = uri.toString();

                    // The URL travels both as the intent data and as the "song" extra, and the
                    // intent is handed to the service instead of being started here.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setData(Uri.parse(uriStr));
                    intent.putExtra("song", uriStr);
                    intent.putExtra("enqueue_mode", 1);
                    upnpService.requestStoragePermission(activity, intent);

                } catch (URISyntaxException e) {
                    AppUtils.showShortToast(activity, activity.getString(R.string.invalid_stream_url));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AppUtils.showDialogSafely(builder.create());
        // Runs after the dialog is shown so the URL field takes focus.
        url.requestFocus();
    }

    /**
     * The item is changed in place before the listener runs, so the caller's object already holds
     * the new values.
     */
    static public void showEditItemDialog(Activity activity, final DIDLItem item, final ItemEditListener listener) {

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View playlistDialogView = inflater.inflate(R.layout.edit_item_dialog, null);
        final EditText title = (EditText) playlistDialogView.findViewById(R.id.title);
        final EditText album = (EditText) playlistDialogView.findViewById(R.id.album);
        final EditText artist = (EditText) playlistDialogView.findViewById(R.id.artist);

        title.setText(item.getTitle());
        album.setText(item.getAlbum());
        artist.setText(item.getArtist());

        // The album field is disabled for SHOUTcast items, but it is still checked below, so an
        // empty album there blocks saving.
        album.setEnabled(!item.isSHOUTcast());

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);

        builder.setView(playlistDialogView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {


                String titleStr = title.getText().toString();
                String albumStr = album.getText().toString();
                String artistStr = artist.getText().toString();

                // Title and album must be non-empty; artist may be left blank.
                if (titleStr.length() == 0 || albumStr.length() == 0) {
                    AppUtils.showShortToast(activity, activity.getString(R.string.failed_to_save_metadata_empty));
                    return;
                }

                item.setTitle(titleStr);
                item.setAlbum(albumStr);
                item.setArtist(artistStr);

                if (listener != null) {
                    listener.onItemEdited(item);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AppUtils.showDialogSafely(builder.create());
    }


    /**
     * After an invalid name, a fresh dialog opens with the original currentName, not the rejected
     * input. This repeats until a valid name is entered or the user cancels. listener is called
     * without a null check, so it must be non-null.
     */
    static public void showNewPlaylistDialog(final Activity activity, final int titleRId, final String currentName, final NameListener listener) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View playlistDialogView = inflater.inflate(R.layout.new_playlist_dialog, null);
        final EditText playlistName = (EditText) playlistDialogView.findViewById(R.id.name);

        if (currentName != null) {
            playlistName.setText(currentName);
            playlistName.setSelection(currentName.length());
        }

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
        builder.setTitle(titleRId);
        builder.setView(playlistDialogView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String newName = playlistName.getText().toString();
                if (!isValidPlaylistName(activity, newName)) {
                    showNewPlaylistDialog(activity, titleRId, currentName, listener);
                    return;
                }

                listener.onNameEntered(newName);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AppUtils.showDialogSafely(builder.create());
    }

    /**
     * The check is case-sensitive because List.contains uses equals, so "recent" is refused but
     * "Recent" passes. A null name counts as empty.
     */
    private static boolean isValidPlaylistName(Context context, String name) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
            AppUtils.showLongToast(context, context.getString(R.string.name_cannot_be_emtpy));
            return false;
        }

        final String[] excludedNames = new String[]{"playlist", "recent", "openhome_playlist"};

        if (Arrays.asList(excludedNames).contains(name)) {
            AppUtils.showLongToast(context, context.getString(R.string.playlist_name_reserved, name));
            return false;
        }

        return true;
    }
}
