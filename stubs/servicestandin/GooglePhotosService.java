package servicestandin;

import com.google.photos.library.v1.proto.GetMediaItemRequest;
import com.google.photos.library.v1.proto.ListAlbumsRequest;
import com.google.photos.library.v1.proto.ListAlbumsResponse;
import com.google.photos.library.v1.proto.ListMediaItemsRequest;
import com.google.photos.library.v1.proto.ListMediaItemsResponse;
import com.google.photos.library.v1.proto.PhotosLibraryGrpc;
import com.google.photos.library.v1.proto.SearchMediaItemsRequest;
import com.google.photos.library.v1.proto.SearchMediaItemsResponse;
import com.google.photos.types.proto.Album;
import com.google.photos.types.proto.MediaItem;
import com.google.photos.types.proto.MediaMetadata;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.TlsServerCredentials;
import io.grpc.okhttp.OkHttpServerBuilder;
import io.grpc.stub.StreamObserver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for the Google Photos Library API and the Google OAuth endpoints the app reaches it
 * through (they can't be had here), serving the pictures and videos of a folder. The library
 * speaks gRPC: a server on loopback over TLS, with the key of the key store the system property
 * javax.net.ssl.trustStore names (the tests' trust store, so the Photos client trusts it),
 * answering the calls the app makes: the albums (the folder's subfolders) by pages, the media
 * items of the whole library (newest first) or of an album by pages, and a media item by id; calls
 * without an access token it issued fail UNAUTHENTICATED. Each media item's baseUrl points at this
 * service's HTTP side, where BASE=d (a picture) and BASE=dv (a video) give the file's bytes, whole
 * whatever the Range asked (the app's proxy cuts the range out itself), and BASE=wW-hH or =hH a PNG
 * scaled to fit. The HTTP side also has the accounts' authorize page (hands back a code at once),
 * the token endpoints (code and refresh grants, checked against the client id and secret) and
 * revocation.
 * Addresses: {@link #getBaseUrl()}, {@link #endpoint()} (host:port of the gRPC server).
 */
public class GooglePhotosService extends CloudFolderService {
    static final Pattern BASE_URL = Pattern.compile("/lr/([^/=]+)=(.*)"),
            SIZE = Pattern.compile("(?:w(\\d+)-)?h(\\d+)(?:-.*)?|w(\\d+)(?:-.*)?");
    final String clientId, clientSecret;
    Server grpc;

    public GooglePhotosService(File root, String login, String clientId, String clientSecret) {
        super(root, "root", login);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public synchronized String start(int port) throws IOException {
        String base = super.start(port);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            grpc = OkHttpServerBuilder.forPort(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                            TlsServerCredentials.newBuilder().keyManager(factory.getKeyManagers()).build())
                    .addService(ServerInterceptors.intercept(new Library(), new ServerInterceptor() {
                        @Override
                        public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                            String auth = headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER));
                            if (auth != null && auth.startsWith("Bearer ") && accessTokens.containsKey(auth.substring(7)))
                                return next.startCall(call, headers);
                            call.close(io.grpc.Status.UNAUTHENTICATED.withDescription("Request had invalid authentication credentials."), new Metadata());
                            return new ServerCall.Listener<Q>() {
                            };
                        }
                    }))
                    .build().start();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return base;
    }

    @Override
    public void stop() {
        grpc.shutdownNow();
        super.stop();
    }

    public String endpoint() {
        return "127.0.0.1:" + grpc.getPort();
    }

    /** Points the app's Photos client, its Google OAuth requests and its client id/secret at this service. */
    public void install() {
        System.setProperty("google.photos.endpoint", endpoint());
        System.setProperty("google.apis.url", getBaseUrl());
        System.setProperty("google.oauth2.url", getBaseUrl());
        System.setProperty("google.accounts.url", getBaseUrl());
        System.setProperty("google.client.id", clientId);
        System.setProperty("google.client.secret", clientSecret);
    }

    @Override
    protected Object answer(Request r) throws Status {
        switch (r.path) {
            case "/o/oauth2/auth": return authorize(r);
            case "/oauth2/v4/token":
            case "/token":
                if (!clientId.equals(r.params.get("client_id")) || !clientSecret.equals(r.params.get("client_secret")))
                    throw new Status(401, obj("error", "invalid_client", "error_description", "Unauthorized"));
                return token(r);
            case "/o/oauth2/revoke":
                if (!accessTokens.containsKey(String.valueOf(r.params.get("token"))) && !refreshTokens.contains(r.params.get("token")))
                    throw new Status(400, obj("error", "invalid_token", "error_description", "Token expired or revoked"));
                revoke(r.params.get("token"));
                return obj();
        }
        return null;
    }

    @Override
    protected Content content(Request r) throws IOException {
        Matcher m = BASE_URL.matcher(r.path);
        File f = m.matches() ? fileOf(links.get(m.group(1))) : null;
        if (f == null) return null;
        String options = m.group(2);
        if (options.equals("d") || options.equals("dv")) {
            Content whole = options.equals("dv") == type(f).startsWith("video/") ? bytes(f) : null;
            if (whole != null) whole.ranges = false;
            return whole;
        }
        Matcher size = SIZE.matcher(options);
        if (!size.matches()) return null;
        int w = size.group(1) != null ? Integer.parseInt(size.group(1)) : size.group(3) != null ? Integer.parseInt(size.group(3)) : 0;
        int h = size.group(2) != null ? Integer.parseInt(size.group(2)) : 0;
        return thumbnail(f, Math.max(w, h));
    }

    static String type(File f) {
        try {
            String type = Files.probeContentType(f.toPath());
            return type == null ? "application/octet-stream" : type;
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    static boolean isMedia(File f) {
        return f.isFile() && (type(f).startsWith("image/") || type(f).startsWith("video/"));
    }

    /** The pictures and videos of a folder, or of the whole library (folder null), newest first. */
    List<File> media(File folder) {
        List<File> all = new ArrayList<>(), todo = new ArrayList<>(List.of(folder == null ? root : folder));
        while (!todo.isEmpty()) {
            for (File f : children(idOf(todo.remove(0)))) {
                if (f.isDirectory() && folder == null) todo.add(f);
                else if (isMedia(f)) all.add(f);
            }
        }
        all.sort(Comparator.comparingLong(File::lastModified).reversed());
        return all;
    }

    /** Adds the page the token names (an offset; empty: the first) and returns the next one's ("": none). */
    static String page(List<File> all, String token, int size, Consumer<File> add) {
        int from = token.isEmpty() ? 0 : Math.min(all.size(), Integer.parseInt(token)), to = Math.min(all.size(), from + size);
        all.subList(from, to).forEach(add);
        return to < all.size() ? String.valueOf(to) : "";
    }

    static int pageSize(int asked, int byDefault, int max) {
        return asked <= 0 ? byDefault : Math.min(asked, max);
    }

    /** A media item; its baseUrl is a new link to the file. */
    MediaItem mediaItem(File f) {
        String key = UUID.randomUUID().toString();
        links.put(key, idOf(f));
        MediaMetadata.Builder metadata = MediaMetadata.newBuilder();
        try {
            BufferedImage image = type(f).startsWith("image/") ? ImageIO.read(f) : null;
            if (image != null) metadata.setWidth(image.getWidth()).setHeight(image.getHeight());
        } catch (IOException e) {
            // no dimensions
        }
        return MediaItem.newBuilder().setId(idOf(f)).setFilename(f.getName()).setMimeType(type(f))
                .setBaseUrl(getBaseUrl() + "/lr/" + key).setMediaMetadata(metadata).build();
    }

    Album album(File folder) {
        List<File> media = media(folder);
        Album.Builder album = Album.newBuilder().setId(idOf(folder)).setTitle(folder.getName()).setMediaItemsCount(media.size());
        if (!media.isEmpty()) album.setCoverPhotoMediaItemId(idOf(media.get(0))).setCoverPhotoBaseUrl(mediaItem(media.get(0)).getBaseUrl());
        return album.build();
    }

    /** The album the id names: a subfolder of the root; null for any other id. */
    File albumOf(String id) {
        File f = fileOf(id);
        return f != null && f.isDirectory() && !f.equals(root) ? f : null;
    }

    class Library extends PhotosLibraryGrpc.PhotosLibraryImplBase {
        @Override
        public void listAlbums(ListAlbumsRequest q, StreamObserver<ListAlbumsResponse> out) {
            List<File> albums = new ArrayList<>();
            for (File f : children(rootId)) if (f.isDirectory()) albums.add(f);
            ListAlbumsResponse.Builder page = ListAlbumsResponse.newBuilder();
            page.setNextPageToken(page(albums, q.getPageToken(), pageSize(q.getPageSize(), 20, 50), f -> page.addAlbums(album(f))));
            out.onNext(page.build());
            out.onCompleted();
        }

        @Override
        public void listMediaItems(ListMediaItemsRequest q, StreamObserver<ListMediaItemsResponse> out) {
            ListMediaItemsResponse.Builder page = ListMediaItemsResponse.newBuilder();
            page.setNextPageToken(page(media(null), q.getPageToken(), pageSize(q.getPageSize(), 25, 100), f -> page.addMediaItems(mediaItem(f))));
            out.onNext(page.build());
            out.onCompleted();
        }

        @Override
        public void searchMediaItems(SearchMediaItemsRequest q, StreamObserver<SearchMediaItemsResponse> out) {
            File album = q.getAlbumId().isEmpty() ? null : albumOf(q.getAlbumId());
            if (!q.getAlbumId().isEmpty() && album == null) {
                out.onError(io.grpc.Status.INVALID_ARGUMENT.withDescription("Invalid album ID.").asRuntimeException());
                return;
            }
            SearchMediaItemsResponse.Builder page = SearchMediaItemsResponse.newBuilder();
            page.setNextPageToken(page(media(album), q.getPageToken(), pageSize(q.getPageSize(), 25, 100), f -> page.addMediaItems(mediaItem(f))));
            out.onNext(page.build());
            out.onCompleted();
        }

        @Override
        public void getMediaItem(GetMediaItemRequest q, StreamObserver<MediaItem> out) {
            File f = fileOf(q.getMediaItemId());
            if (f == null || !isMedia(f)) {
                out.onError(io.grpc.Status.NOT_FOUND.withDescription("Requested entity was not found.").asRuntimeException());
                return;
            }
            out.onNext(mediaItem(f));
            out.onCompleted();
        }
    }
}
