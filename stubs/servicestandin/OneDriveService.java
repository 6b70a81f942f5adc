package servicestandin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for OneDrive and its Microsoft account sign-in (they can't be had here), serving the
 * files of a folder: the API v1.0 calls the OneDrive SDK makes (the children of the root or of an
 * item by pages, search, an item's content and medium thumbnail as redirects to temporary links;
 * items carry their folder, file, image facets, "@content.downloadUrl" and, when expanded, their
 * thumbnails) and the sign-in's authorize page (hands back a code at once), token endpoint (code
 * and refresh grants) and sign-out (ends every token). Addresses: {@link #apiUrl()},
 * {@link #authUrl()}.
 */
public class OneDriveService extends CloudFolderService {
    static final int PAGE = 200;

    public OneDriveService(File root, String login) {
        super(root, "root", login);
    }

    public String apiUrl() { return getBaseUrl() + "/v1.0"; }

    public String authUrl() { return getBaseUrl(); }

    /** Points the app's OneDrive SDK and its sign-in at this service. */
    public void install() {
        System.setProperty("onedrive.api.url", apiUrl());
        System.setProperty("msa.auth.url", authUrl());
    }

    @Override
    protected Content content(Request r) throws IOException {
        return linked(r);
    }

    @Override
    protected Object answer(Request r) throws Status {
        switch (r.path) {
            case "/oauth20_authorize.srf": return authorize(r);
            case "/oauth20_token.srf":
                if (r.params.get("client_id") == null) throw new Status(400, obj("error", "invalid_request", "error_description", "client_id missing"));
                return token(r);
            case "/oauth20_logout.srf":
                revokeAll();
                return new Raw(200, "text/html", "", null);
            case "/oauth20_desktop.srf": return new Raw(200, "text/html", "", null);
        }
        if (!r.path.startsWith("/v1.0/drive/")) return null;
        if (!authorized(r)) throw error(401, "unauthenticated", "Unauthenticated");
        String[] p = r.path.substring("/v1.0/drive/".length()).split("/");
        File item = p[0].equals("root") ? root : p[0].equals("items") && p.length > 1 ? fileOf(p[1]) : null;
        if (item == null) throw error(404, "itemNotFound", "Item does not exist");
        String rest = String.join("/", List.of(p).subList(p[0].equals("root") ? 1 : 2, p.length));
        boolean thumbnails = "thumbnails".equals(r.params.get("expand"));
        switch (rest) {
            case "": return item(item, thumbnails);
            case "children": return page(item.isDirectory() ? children(idOf(item)) : List.of(), r, thumbnails);
            case "view.search": return page(search(String.valueOf(r.params.get("q"))), r, thumbnails);
            case "content":
                if (item.isDirectory()) throw error(404, "itemNotFound", "Item has no content");
                return new Raw(302, null, null, link(item));
            case "thumbnails/0/medium/content":
                if (!isImage(item)) throw error(404, "itemNotFound", "Item has no thumbnail");
                return new Raw(302, null, null, thumbnailLink(item, 176));
        }
        throw error(400, "invalidRequest", "Unsupported request");
    }

    static Status error(int status, String code, String message) {
        return new Status(status, obj("error", obj("code", code, "message", message)));
    }

    private Map<String, Object> page(List<File> files, Request r, boolean thumbnails) {
        int skip = intParam(r, "skip", 0);
        List<Object> value = new ArrayList<>();
        for (File f : files.subList(Math.min(skip, files.size()), Math.min(skip + PAGE, files.size())))
            value.add(item(f, thumbnails));
        Map<String, Object> page = obj("value", value);
        if (skip + PAGE < files.size())
            page.put("@odata.nextLink", getBaseUrl() + r.path + "?skip=" + (skip + PAGE) + (thumbnails ? "&expand=thumbnails" : ""));
        return page;
    }

    private Map<String, Object> item(File f, boolean thumbnails) {
        Map<String, Object> item = obj("id", idOf(f), "name", f.equals(root) ? "root" : f.getName(), "size", f.length());
        if (!f.equals(root)) item.put("parentReference", obj("id", parentId(f), "path", "/drive/root:" + pathOf(f.getParentFile())));
        if (f.isDirectory()) {
            String[] names = f.list();
            item.put("folder", obj("childCount", names == null ? 0 : names.length));
            return item;
        }
        String type = null;
        try {
            type = java.nio.file.Files.probeContentType(f.toPath());
        } catch (IOException e) {
            // no type: the facet without one
        }
        item.put("file", type == null ? obj() : obj("mimeType", type));
        item.put("@content.downloadUrl", link(f));
        if (isImage(f)) {
            try {
                java.awt.image.BufferedImage image = ImageIO.read(f);
                item.put("image", obj("width", image.getWidth(), "height", image.getHeight()));
            } catch (IOException e) {
                // unreadable: no facet
            }
            if (thumbnails)
                item.put("thumbnails", List.of(obj("id", "0", "medium", obj("url", thumbnailLink(f, 176)))));
        } else if (thumbnails) {
            item.put("thumbnails", List.of());
        }
        return item;
    }

    private static boolean isImage(File f) {
        try {
            return !f.isDirectory() && ImageIO.read(f) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
