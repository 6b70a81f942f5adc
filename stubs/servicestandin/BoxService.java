package servicestandin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Box (its API can't be had here), serving the files of a folder: the API 2.0 calls
 * the Box SDK makes (the signed-in user, a folder's items by pages, search, a file's PNG thumbnail,
 * a file's content as a redirect to a temporary link), its OAuth 2 authorize page (hands back a
 * code at once), token endpoint (code and refresh grants, checked against the client id and
 * secret) and revocation. Folder "0" is the given folder. Addresses: {@link #apiUrl()},
 * {@link #oauthUrl()}, {@link #authorizeUrl()}.
 */
public class BoxService extends CloudFolderService {
    final String clientId, clientSecret;

    public BoxService(File root, String login, String clientId, String clientSecret) {
        super(root, "0", login);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String apiUrl() { return getBaseUrl() + "/2.0"; }

    public String oauthUrl() { return getBaseUrl() + "/oauth2"; }

    public String authorizeUrl() { return getBaseUrl() + "/authorize"; }

    /** Points the app's Box SDK and client id/secret at this service. */
    public void install() {
        System.setProperty("box.api.url", apiUrl());
        System.setProperty("box.oauth.url", oauthUrl());
        System.setProperty("box.authorize.url", authorizeUrl());
        System.setProperty("box.client.id", clientId);
        System.setProperty("box.client.secret", clientSecret);
    }

    @Override
    protected Content content(Request r) throws IOException {
        Content linked = linked(r);
        if (linked != null) return linked;
        String[] p = r.path.split("/");
        if (p.length == 5 && r.path.startsWith("/2.0/files/") && p[4].equals("thumbnail.png") && authorized(r))
            return thumbnail(fileOf(p[3]), Math.max(CloudFolderService.intParam(r, "min_width", 128), 32));
        return null;
    }

    @Override
    protected Object answer(Request r) throws Status {
        if (r.path.equals("/authorize")) return authorize(r);
        if (r.path.startsWith("/oauth2/")) {
            if (!clientId.equals(r.params.get("client_id")) || !clientSecret.equals(r.params.get("client_secret")))
                throw new Status(400, obj("error", "invalid_client", "error_description", "The client credentials are invalid"));
            if (r.path.equals("/oauth2/token")) return token(r);
            if (r.path.equals("/oauth2/revoke")) {
                revoke(r.params.get("token"));
                return new Raw(200, null, null, null);
            }
            return null;
        }
        if (!r.path.startsWith("/2.0/")) return null;
        if (!authorized(r))
            throw new Status(401, obj("type", "error", "status", 401, "code", "unauthorized", "message", "Unauthorized"));
        String[] p = r.path.split("/");
        if (r.path.equals("/2.0/users/me")) return obj("type", "user", "id", "1", "name", login, "login", login);
        if (r.path.equals("/2.0/search")) return page(search(String.valueOf(r.params.get("query"))), r);
        if (p.length == 5 && p[2].equals("folders") && p[4].equals("items")) {
            List<File> children = children(p[3]);
            if (children == null) throw notFound();
            return page(children, r);
        }
        if (p.length == 5 && p[2].equals("files") && p[4].equals("content")) {
            File f = fileOf(p[3]);
            if (f == null || f.isDirectory()) throw notFound();
            return new Raw(302, null, null, link(f));
        }
        if (p.length == 5 && p[2].equals("files") && p[4].startsWith("thumbnail."))
            throw new Status(fileOf(p[3]) == null ? 404 : 415, obj("type", "error", "code", "unsupported_media_type", "message", "No thumbnail"));
        throw notFound();
    }

    private static Status notFound() {
        return new Status(404, obj("type", "error", "status", 404, "code", "not_found", "message", "Not Found"));
    }

    private Map<String, Object> page(List<File> files, Request r) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 100);
        List<Object> entries = new ArrayList<>();
        for (File f : files.subList(Math.min(offset, files.size()), Math.min(offset + limit, files.size())))
            entries.add(f.isDirectory() ? obj("type", "folder", "id", idOf(f), "name", f.getName())
                    : obj("type", "file", "id", idOf(f), "name", f.getName(), "size", f.length()));
        return obj("total_count", files.size(), "entries", entries, "offset", offset, "limit", limit);
    }
}
