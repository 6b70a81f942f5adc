package servicestandin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Google Drive and the Google accounts' OAuth endpoints (they can't be had here),
 * serving the files of a folder: the Drive API v2 calls the Drive client makes (about, files by
 * the queries "'ID' in parents", "fullText contains 'TEXT'" and "sharedWithMe" by pages, shared
 * drives (none), a file's metadata with its download and thumbnail links, its bytes with ranges
 * for alt=media, also under /download/) and the accounts' authorize page (hands back a code at
 * once), token endpoint (code and refresh grants) and revocation. Folder "root" is the given
 * folder. Address: {@link #getBaseUrl()}, for both the API root and the accounts.
 */
public class GoogleDriveService extends CloudFolderService {
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final int PAGE = 100;
    static final Pattern PARENT = Pattern.compile("'([^']*)' in parents and trashed = false"),
            FULL_TEXT = Pattern.compile("fullText contains '((?:[^'\\\\]|\\\\.)*)'");

    public GoogleDriveService(File root, String login) {
        super(root, "root", login);
    }

    /** Points the app's Drive client and its Google account requests at this service. */
    public void install() {
        System.setProperty("google.drive.url", getBaseUrl() + "/");
        System.setProperty("google.accounts.url", getBaseUrl());
    }

    @Override
    protected Content content(Request r) throws IOException {
        Content linked = linked(r);
        if (linked != null) return linked;
        String[] p = r.path.replaceFirst("^/download/", "/").split("/");
        if (p.length == 5 && p[3].equals("files") && "media".equals(r.params.get("alt")) && authorized(r)) {
            File f = fileOf(p[4]);
            return f == null || f.isDirectory() ? null : bytes(f);
        }
        return null;
    }

    @Override
    protected Object answer(Request r) throws Status {
        switch (r.path) {
            case "/o/oauth2/auth": return authorize(r);
            case "/o/oauth2/token": return token(r);
            case "/o/oauth2/revoke":
                if (!accessTokens.containsKey(String.valueOf(r.params.get("token"))) && !refreshTokens.contains(r.params.get("token")))
                    throw new Status(400, obj("error", "invalid_token", "error_description", "Token expired or revoked"));
                revoke(r.params.get("token"));
                return obj();
        }
        r.path = r.path.replaceFirst("^/download/", "/");
        if (!r.path.startsWith("/drive/v2/")) return null;
        if (!authorized(r)) throw error(401, "authError", "Invalid Credentials");
        String[] p = r.path.substring("/drive/v2/".length()).split("/");
        switch (p[0]) {
            case "about": return obj("kind", "drive#about", "name", login, "rootFolderId", rootId,
                    "user", obj("kind", "drive#user", "displayName", login, "emailAddress", login));
            case "drives": return obj("kind", "drive#driveList", "items", List.of());
            case "files":
                if (p.length == 1) return page(query(String.valueOf(r.params.get("q"))), r);
                File f = fileOf(p[1]);
                if (f == null) throw error(404, "notFound", "File not found: " + p[1]);
                if ("media".equals(r.params.get("alt"))) throw error(400, "fileNotDownloadable", "Only files with binary content can be downloaded");
                return file(f);
        }
        throw error(404, "notFound", "Not Found");
    }

    static Status error(int code, String reason, String message) {
        return new Status(code, obj("error", obj("code", code, "message", message,
                "errors", List.of(obj("domain", "global", "reason", reason, "message", message)))));
    }

    private List<File> query(String q) throws Status {
        Matcher m = PARENT.matcher(q);
        if (m.matches()) {
            List<File> children = children(m.group(1));
            if (children == null) throw error(404, "notFound", "File not found: " + m.group(1));
            return children;
        }
        m = FULL_TEXT.matcher(q);
        if (m.matches()) return search(m.group(1).replaceAll("\\\\(.)", "$1"));
        if (q.equals("sharedWithMe")) return List.of();
        throw error(400, "invalid", "Invalid Value");
    }

    private Map<String, Object> page(List<File> files, Request r) {
        int from = intParam(r, "pageToken", 0);
        List<Object> items = new ArrayList<>();
        for (File f : files.subList(Math.min(from, files.size()), Math.min(from + PAGE, files.size()))) items.add(file(f));
        Map<String, Object> page = obj("kind", "drive#fileList", "items", items);
        if (from + PAGE < files.size()) page.put("nextPageToken", String.valueOf(from + PAGE));
        return page;
    }

    private Map<String, Object> file(File f) {
        Map<String, Object> file = obj("kind", "drive#file", "id", idOf(f), "title", f.equals(root) ? "My Drive" : f.getName());
        if (f.isDirectory()) {
            file.put("mimeType", FOLDER);
            return file;
        }
        String type = null;
        try {
            type = Files.probeContentType(f.toPath());
        } catch (IOException e) {
            // unknown type
        }
        file.put("mimeType", type == null ? "application/octet-stream" : type);
        file.put("originalFilename", f.getName());
        file.put("fileSize", String.valueOf(f.length()));
        file.put("downloadUrl", getBaseUrl() + "/drive/v2/files/" + idOf(f) + "?alt=media");
        try {
            java.awt.image.BufferedImage image = ImageIO.read(f);
            if (image != null) {
                file.put("imageMediaMetadata", obj("width", image.getWidth(), "height", image.getHeight()));
                file.put("thumbnailLink", thumbnailLink(f, 220));
            }
        } catch (IOException e) {
            // not an image
        }
        return file;
    }
}
