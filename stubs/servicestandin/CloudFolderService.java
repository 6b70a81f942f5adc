package servicestandin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Base of the cloud-storage stand-ins (the storage services can't be had here): the files of the
 * folder it is given, each file and folder with an id (the folder itself: the root id); an OAuth 2
 * sign-in whose authorize address hands back a code at once, a token endpoint for the code and
 * refresh grants, and revocation; temporary links to a file's bytes (served with ranges, at
 * /content/KEY/NAME); PNG thumbnails of the images. The account's access tokens can be made to
 * expire, as the service does after an hour.
 */
public abstract class CloudFolderService extends JsonService {
    public final File root;
    final String rootId;
    public final String login;
    final Map<String, File> byId = new ConcurrentHashMap<>();
    final Map<File, String> ids = new ConcurrentHashMap<>();
    final Map<String, String> codes = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>(),
            links = new ConcurrentHashMap<>();
    final Map<String, Integer> thumbnailSizes = new ConcurrentHashMap<>();
    final List<String> refreshTokens = new ArrayList<>();

    /** A binary answer: all of data, or the range the request asks for (unless ranges is false). */
    public static class Content {
        final byte[] data;
        final String type;
        boolean ranges = true;
        public Content(byte[] data, String type) { this.data = data; this.type = type; }
    }

    protected CloudFolderService(File root, String rootId, String login) {
        this.root = root;
        this.rootId = rootId;
        this.login = login;
        byId.put(rootId, root);
        ids.put(root, rootId);
    }

    /** The binary answer to a request, or null to answer it as JSON (through answer). */
    protected abstract Content content(Request r) throws IOException;

    public synchronized String idOf(File file) {
        return ids.computeIfAbsent(file, f -> {
            String id = String.valueOf(ids.size() + 1000);
            byId.put(id, f);
            return id;
        });
    }

    public File fileOf(String id) {
        return id == null ? null : byId.get(id);
    }

    /** The folder's entries by name; null for an unknown id or a file. */
    protected List<File> children(String folderId) {
        File folder = fileOf(folderId);
        if (folder == null || !folder.isDirectory()) return null;
        File[] list = folder.listFiles();
        List<File> result = new ArrayList<>(Arrays.asList(list == null ? new File[0] : list));
        result.sort(Comparator.comparing(File::getName));
        for (File f : result) idOf(f);
        return result;
    }

    /** Files and folders under the root whose name holds the query (any case). */
    protected List<File> search(String query) {
        List<File> found = new ArrayList<>();
        List<File> todo = new ArrayList<>(List.of(root));
        while (!todo.isEmpty()) {
            for (File f : children(idOf(todo.remove(0)))) {
                if (f.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) found.add(f);
                if (f.isDirectory()) todo.add(f);
            }
        }
        return found;
    }

    public String parentId(File file) {
        return file.equals(root) ? null : idOf(file.getParentFile());
    }

    /** The path under the root, "/a/b.mp3"; "" for the root. */
    public String pathOf(File file) {
        return file.equals(root) ? "" : "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    public File fileAtPath(String path) {
        File f = path == null || path.isEmpty() || path.equals("/") ? root : new File(root, path);
        if (!f.exists() || !f.getAbsoluteFile().toPath().normalize().startsWith(root.getAbsoluteFile().toPath())) return null;
        idOf(f);
        return f;
    }

    /** A temporary link to the file's bytes. */
    public String link(File file) {
        String key = UUID.randomUUID().toString();
        links.put(key, idOf(file));
        return getBaseUrl() + "/content/" + key + "/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A temporary link to a PNG thumbnail of the image, at most size pixels wide and high. */
    public String thumbnailLink(File image, int size) {
        String key = UUID.randomUUID().toString();
        links.put(key, idOf(image));
        thumbnailSizes.put(key, size);
        return getBaseUrl() + "/content/" + key + "/thumbnail.png";
    }

    /** The redirect an authorize page gives at once: the code and the state to the redirect address. */
    protected Raw authorize(Request r) {
        String code = UUID.randomUUID().toString();
        codes.put(code, String.valueOf(r.params.get("client_id")));
        String redirect = r.params.get("redirect_uri");
        return new Raw(302, null, null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (r.params.containsKey("state") ? "&state=" + URLEncoder.encode(r.params.get("state"), StandardCharsets.UTF_8) : ""));
    }

    /** The token answer for a code or a refresh token; a grant it doesn't know: 400 invalid_grant. */
    protected synchronized Object token(Request r) throws Status {
        String grant = r.params.get("grant_type");
        if ("authorization_code".equals(grant) && codes.remove(String.valueOf(r.params.get("code"))) != null)
            return issue(UUID.randomUUID().toString());
        String refresh = r.params.get("refresh_token");
        if ("refresh_token".equals(grant) && refreshTokens.contains(refresh)) {
            accessTokens.values().removeIf(refresh::equals);
            return issue(refresh);
        }
        throw new Status(400, obj("error", "invalid_grant", "error_description", "Invalid grant"));
    }

    private Map<String, Object> issue(String refresh) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, refresh);
        if (!refreshTokens.contains(refresh)) refreshTokens.add(refresh);
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", 3600);
    }

    /** Revokes an access token or a refresh token, with the tokens issued with it. */
    protected synchronized void revoke(String token) {
        String refresh = accessTokens.containsKey(token) ? accessTokens.get(token) : token;
        refreshTokens.remove(refresh);
        accessTokens.values().removeIf(refresh::equals);
    }

    /** Revokes every token, as when the user removes the app's access on the account page. */
    public synchronized void revokeAll() {
        refreshTokens.clear();
        accessTokens.clear();
    }

    /** Ends the access tokens given so far; their refresh tokens still get new ones. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized boolean isLinked() {
        return !refreshTokens.isEmpty();
    }

    protected boolean authorized(Request r) {
        String auth = r.header("Authorization");
        return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && accessTokens.containsKey(auth.substring(7));
    }

    /** What a temporary link names (the file's bytes or a thumbnail), or null. */
    protected Content linked(Request r) throws IOException {
        String[] parts = r.path.split("/");
        if (!r.path.startsWith("/content/") || parts.length < 3 || fileOf(links.get(parts[2])) == null) return null;
        File f = fileOf(links.get(parts[2]));
        return thumbnailSizes.containsKey(parts[2]) ? thumbnail(f, thumbnailSizes.get(parts[2])) : bytes(f);
    }

    /** A PNG of the image scaled to fit size x size; null when the file is not an image. */
    protected static Content thumbnail(File file, int size) throws IOException {
        BufferedImage image = file == null || file.isDirectory() ? null : ImageIO.read(file);
        if (image == null) return null;
        double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return new Content(out.toByteArray(), "image/png");
    }

    protected static Content bytes(File file) throws IOException {
        String type = Files.probeContentType(file.toPath());
        return new Content(Files.readAllBytes(file.toPath()), type != null ? type : "application/octet-stream");
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        r.headers = ex.getRequestHeaders();
        parse(ex.getRequestURI().getRawQuery(), r.params);
        Content c = "POST".equals(r.method) ? null : content(r);
        if (c == null) {
            super.handle(ex);
            return;
        }
        requests.add(r.method + " " + r.path);
        int from = 0, to = c.data.length - 1, code = 200;
        String range = c.ranges ? r.header("Range") : null;
        ex.getResponseHeaders().set("Content-Type", c.type);
        if (c.ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] p = range.substring(6).trim().split("-", 2);
            if (p[0].isEmpty()) from = Math.max(0, c.data.length - Integer.parseInt(p[1]));
            else {
                from = Integer.parseInt(p[0]);
                if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + c.data.length);
                write(ex, 416, new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + c.data.length);
        }
        boolean head = "HEAD".equals(r.method);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
        ex.sendResponseHeaders(code, head || to < from ? -1 : to - from + 1);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(c.data, from, to - from + 1);
        }
    }
}
