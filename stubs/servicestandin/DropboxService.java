package servicestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Dropbox (its API can't be had here), serving the files of a folder: the API v2
 * calls the Dropbox SDK makes (the current account, listing a folder, a file's temporary link,
 * a PNG thumbnail, token revocation), and the web sign-in page, which hands back a token to the
 * app's db-APPKEY:// address at once. Paths are matched in any case, as Dropbox does.
 * The SDK speaks HTTPS to port 443 of the host it is given; this service answers over HTTPS with
 * the certificate in the test resources (servicestandin/dropbox-standin.p12, for IP 127.0.0.1),
 * and {@link #install()} points the app at host 127.0.0.1 and sets the JVM's proxy selector to
 * tunnel https://127.0.0.1 to it, as a proxy set on a test device does. Temporary links are
 * plain HTTP.
 */
public class DropboxService extends CloudFolderService {
    HttpsServer https;
    ServerSocket tunnel;
    ProxySelector previous;

    public DropboxService(File root, String login) {
        super(root, "root", login);
    }

    @Override
    public synchronized String start() throws IOException {
        String base = super.start();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = DropboxService.class.getResourceAsStream("dropbox-standin.p12")) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (Exception e) {
            throw new IOException(e);
        }
        https.createContext("/", this::handle);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "DropboxService-tunnel");
        accept.setDaemon(true);
        accept.start();
        return base;
    }

    /** Points the app's Dropbox SDK at this service (see the class comment) with the app key. */
    public synchronized void install(String appKey) {
        System.setProperty("dropbox.host", "127.0.0.1");
        System.setProperty("dropbox.app.key", appKey);
        previous = ProxySelector.getDefault();
        SocketAddress proxy = tunnel.getLocalSocketAddress();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("https".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443))
                    return List.of(new Proxy(Proxy.Type.HTTP, proxy));
                return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    @Override
    public synchronized void stop() {
        if (previous != null) ProxySelector.setDefault(previous);
        System.clearProperty("dropbox.host");
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        https.stop(0);
        super.stop();
    }

    /** The proxy's CONNECT requests, each tunnelled to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Thread connect = new Thread(() -> connect(client), "DropboxService-connect");
                connect.setDaemon(true);
                connect.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connect(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int ch = in.read();
                if (ch < 0) return;
                head.append((char) ch);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(c.getOutputStream());
                    c.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "DropboxService-tunnel-back");
            back.setDaemon(true);
            back.start();
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** The file or folder at a Dropbox path ("" is the root), its names matched in any case. */
    File find(Object path) {
        File f = root;
        for (String name : String.valueOf(path).split("/")) {
            if (name.isEmpty()) continue;
            File[] list = f.listFiles();
            f = null;
            for (File child : list == null ? new File[0] : list)
                if (child.getName().equalsIgnoreCase(name)) f = child;
            if (f == null) return null;
        }
        return f;
    }

    Map<String, Object> metadata(File f) {
        String path = pathOf(f);
        if (f.isDirectory())
            return obj(".tag", "folder", "name", f.getName(), "id", "id:" + idOf(f), "path_lower", path.toLowerCase(Locale.ROOT), "path_display", path);
        String modified = Instant.ofEpochSecond(f.lastModified() / 1000).toString();
        return obj(".tag", "file", "name", f.getName(), "id", "id:" + idOf(f), "path_lower", path.toLowerCase(Locale.ROOT), "path_display", path,
                "client_modified", modified, "server_modified", modified, "rev", String.format("%09x", f.lastModified()), "size", f.length());
    }

    private static Status pathNotFound() {
        return new Status(409, obj("error_summary", "path/not_found/", "error", obj(".tag", "path", "path", obj(".tag", "not_found"))));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> arg(String json) {
        Map<String, Object> arg = json == null || json.isEmpty() ? null : gson.fromJson(json, Map.class);
        return arg == null ? Map.of() : arg;
    }

    @Override
    protected Content content(Request r) throws IOException {
        return linked(r);
    }

    /** get_thumbnail answers with the bytes, and the file's metadata in a header. */
    @Override
    void handle(HttpExchange ex) throws IOException {
        if (!"/2/files/get_thumbnail".equals(ex.getRequestURI().getPath())) {
            super.handle(ex);
            return;
        }
        Request r = new Request();
        r.headers = ex.getRequestHeaders();
        requests.add("POST /2/files/get_thumbnail");
        File f = find(arg(r.header("Dropbox-API-Arg")).get("path"));
        // The size and format in Dropbox-API-Arg are ignored and the thumbnail is always asked at
        // 128. Dropbox honours those arguments and defaults to a 64 by 64 JPEG.
        Content thumbnail = authorized(r) ? thumbnail(f, 128) : null;
        if (thumbnail == null) {
            // Failures get an empty body here, while Dropbox sends a JSON error summary.
            write(ex, authorized(r) ? 409 : 401, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Dropbox-API-Result", gson.toJson(metadata(f)));
        write(ex, 200, thumbnail.data);
    }

    @Override
    protected Object answer(Request r) throws Status {
        if (r.path.equals("/1/connect")) {
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                accessTokens.put(token, token);
                refreshTokens.add(token);
            }
            return new Raw(302, null, null, "db-" + r.params.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + token
                    + "&uid=1&state=" + URLEncoder.encode(String.valueOf(r.params.get("state")), StandardCharsets.UTF_8));
        }
        if (!r.path.startsWith("/2/")) return null;
        if (!authorized(r))
            throw new Status(401, obj("error_summary", "invalid_access_token/", "error", obj(".tag", "invalid_access_token")));
        if (r.path.equals("/2/auth/token/revoke")) {
            revoke(r.header("Authorization").substring(7));
            return new Raw(200, "application/json", "null", null);
        }
        if (r.path.equals("/2/users/get_current_account"))
            return obj("account_id", "dbid:" + "0".repeat(35), "email", login, "email_verified", true, "disabled", false,
                    "locale", "en", "referral_link", "https://example.com/referral", "is_paired", false,
                    "name", obj("given_name", login, "surname", "", "familiar_name", login, "display_name", login, "abbreviated_name", "A"),
                    "account_type", obj(".tag", "basic"), "root_info", obj(".tag", "user", "root_namespace_id", "1", "home_namespace_id", "1"));
        Map<String, Object> arg = arg(r.body);
        File f = find(arg.get("path"));
        if (r.path.equals("/2/files/list_folder")) {
            // A path naming a file is answered path/not_found here, as a missing path is, while
            // Dropbox answers path/not_folder.
            if (f == null || !f.isDirectory()) throw pathNotFound();
            List<Object> entries = new ArrayList<>();
            for (File child : children(idOf(f))) entries.add(metadata(child));
            // Every entry comes in one answer with has_more false. Dropbox may split a large
            // folder into pages read through list_folder/continue.
            return obj("entries", entries, "cursor", "end", "has_more", false);
        }
        if (r.path.equals("/2/files/get_temporary_link")) {
            if (f == null || f.isDirectory()) throw pathNotFound();
            return obj("metadata", metadata(f), "link", link(f));
        }
        return null;
    }
}
