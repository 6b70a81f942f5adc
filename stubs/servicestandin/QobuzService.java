/*
 * Keeps a small in-memory catalogue in ordered maps filled by the add methods, which need this
 * order: genres and artists before the albums that name them, albums before their tracks, and
 * tracks before purchases. answer strips the /api.json/0.2 prefix and first serves the catalogue
 * calls that need only the app id. Favourites, purchases, user playlists, file URLs and stream
 * reports then require the token of the latest login. Lists come back paged by offset and limit,
 * 50 by default.
 */
package servicestandin;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Qobuz web API (it can't be had here). It serves, from the small catalogue it is
 * given (artists, albums, tracks with audio files, playlists, genres, purchases), the calls
 * QobuzClient makes: login (MD5 of the password), favourites (listed, created, deleted), purchases,
 * user and featured playlists, featured albums (of a genre), genres, album/track/artist look-ups, search, and
 * signed file URLs (request_sig = MD5 of the method, its sorted parameters, the time and the app
 * secret; without a format, a 30-second sample), and records stream start/end reports. Requests
 * must carry the app id; user calls the token login gave. Address: {@link #apiUrl()}.
 */
public class QobuzService extends JsonService {
    final String appId, appSecret, username, password;
    final boolean streamingRights;
    final Map<String, Map<String, Object>> artists = new LinkedHashMap<>(), albums = new LinkedHashMap<>(),
            tracks = new LinkedHashMap<>(), playlists = new LinkedHashMap<>();
    final Map<String, List<String>> playlistTracks = new LinkedHashMap<>();
    final List<Map<String, Object>> genres = new ArrayList<>();
    final Map<String, List<String>> favorites = new LinkedHashMap<>();
    final List<String> purchasedAlbums = new ArrayList<>(), purchasedTracks = new ArrayList<>(), userPlaylists = new ArrayList<>();
    public final List<String> streamReports = new ArrayList<>();
    String token;

    public QobuzService(String appId, String appSecret, String username, String password, boolean streamingRights) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.username = username;
        this.password = password;
        this.streamingRights = streamingRights;
        for (String k : new String[]{"albums", "artists", "tracks"}) favorites.put(k, new ArrayList<>());
    }

    public String apiUrl() { return getBaseUrl() + "/api.json/0.2"; }

    public void addArtist(String id, String name) {
        artists.put(id, obj("id", id, "name", name, "picture", getBaseUrl() + "/img/" + id + ".jpg"));
    }

    public void addAlbum(String id, String title, String artistId, String genreId) {
        Map<String, Object> genre = null;
        for (Map<String, Object> g : genres) if (g.get("id").equals(genreId)) genre = g;
        // Release time, label, 16-bit/44.1 kHz quality and the streamable flag are the same for
        // every album here rather than set per release.
        albums.put(id, obj("id", id, "title", title, "artist", artists.get(artistId), "streamable", true, "tracks_count", 0,
                "released_at", "1700000000", "genre", genre, "label", obj("id", "l1", "name", "Label"),
                "image", obj("small", getBaseUrl() + "/img/" + id + "-s.jpg", "large", getBaseUrl() + "/img/" + id + ".jpg"),
                "maximum_bit_depth", 16, "maximum_sampling_rate", 44.1));
    }

    public void addTrack(String id, String title, String albumId, int trackNumber, int duration, File audioFile) {
        Map<String, Object> album = albums.get(albumId);
        album.put("tracks_count", ((Integer) album.get("tracks_count")) + 1);
        Map<String, Object> albumRef = new LinkedHashMap<>(album);
        tracks.put(id, obj("id", id, "title", title, "track_number", trackNumber, "media_number", 1, "duration", duration,
                "performer", album.get("artist"), "album", albumRef, "streamable", true,
                "audio_info", obj("replaygain_track_gain", -5.0, "replaygain_track_peak", 0.95)));
        audio.put(id, audioFile);
    }

    public void addPlaylist(String id, String name, boolean ownedByUser, String... trackIds) {
        playlists.put(id, obj("id", id, "name", name, "description", name, "images300", List.of(getBaseUrl() + "/img/" + id + ".jpg")));
        playlistTracks.put(id, List.of(trackIds));
        if (ownedByUser) userPlaylists.add(id);
    }

    public void addGenre(String id, String name) { genres.add(obj("id", id, "name", name)); }

    public void addPurchase(String albumId) {
        purchasedAlbums.add(albumId);
        for (Map<String, Object> t : tracks.values())
            if (albumId.equals(((Map) t.get("album")).get("id"))) purchasedTracks.add((String) t.get("id"));
    }

    public List<String> getFavorites(String kind) { return favorites.get(kind); }

    static String md5(String s) {
        try {
            return String.format(Locale.ROOT, "%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Status error(int code, String message) {
        return new Status(code, obj("status", "error", "code", code, "message", message));
    }

    static Map<String, Object> page(Request r, List<?> all) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 50);
        return obj("limit", limit, "offset", offset, "total", all.size(),
                "items", all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)));
    }

    List<Object> of(Map<String, Map<String, Object>> from, List<String> ids) {
        List<Object> l = new ArrayList<>();
        for (String id : ids) l.add(from.get(id));
        return l;
    }

    List<Object> matching(Map<String, Map<String, Object>> from, String key, String q) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : from.values())
            if (((String) m.get(key)).toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) l.add(m);
        return l;
    }

    @Override
    protected synchronized Object answer(Request r) throws Status {
        String p = r.path.startsWith("/api.json/0.2") ? r.path.substring("/api.json/0.2".length()) : r.path;
        // Only the X-App-Id header is checked here; the real API also takes the app id as an
        // app_id query parameter, which this stub does not read.
        if (!appId.equals(r.header("X-App-Id"))) throw error(400, "Invalid or missing app_id parameter");
        String q = r.params.getOrDefault("query", "");
        switch (p) {
            case "/user/login":
                if (!username.equals(r.params.get("username")) || !md5(password).equals(r.params.get("password")))
                    throw error(401, "Invalid username/email and password combination");
                token = UUID.randomUUID().toString();
                return obj("user_auth_token", token, "user", obj("id", "2002", "device", obj("id", "d1"),
                        "credential", obj("id", "c1", "parameters", obj("lossy_streaming", streamingRights,
                                "lossless_streaming", streamingRights, "mobile_streaming", streamingRights,
                                "hires_streaming", false, "hires_purchases_streaming", false))));
            case "/genre/list": return obj("genres", page(r, genres));
            case "/album/getFeatured": {
                List<Object> l = new ArrayList<>();
                String genre = r.params.get("genre_id");
                for (Map<String, Object> a : albums.values())
                    if (genre == null || a.get("genre") != null && genre.equals(((Map) a.get("genre")).get("id"))) l.add(a);
                return obj("albums", page(r, l));
            }
            case "/playlist/getFeatured": return obj("playlists", page(r, new ArrayList<>(playlists.values())));
            case "/album/search": return obj("albums", page(r, matching(albums, "title", q)));
            case "/artist/search": return obj("artists", page(r, matching(artists, "name", q)));
            case "/track/search": return obj("tracks", page(r, matching(tracks, "title", q)));
            case "/track/get": return tracks.get(r.params.get("track_id"));
            case "/album/get": {
                Map<String, Object> a = new LinkedHashMap<>(albums.get(r.params.get("album_id")));
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> t : tracks.values()) if (a.get("id").equals(((Map) t.get("album")).get("id"))) l.add(t);
                a.put("tracks", page(r, l));
                return a;
            }
            case "/artist/get": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> a : albums.values()) if (r.params.get("artist_id").equals(((Map) a.get("artist")).get("id"))) l.add(a);
                return obj("albums", page(r, l));
            }
            // Similar artists are always an empty page here, unlike the real call, which lists
            // related artists.
            case "/artist/getSimilarArtists": return obj("artists", page(r, List.of()));
            case "/playlist/get": return obj("tracks", page(r, of(tracks, playlistTracks.getOrDefault(r.params.get("playlist_id"), List.of()))));
            default:
        }
        if (token == null || !token.equals(r.header("X-User-Auth-Token"))) throw error(401, "User authentication is required");
        switch (p) {
            case "/favorite/getUserFavorites": {
                String type = r.params.get("type");
                return obj(type, page(r, of(type.equals("albums") ? albums : type.equals("artists") ? artists : tracks, favorites.get(type))));
            }
            case "/favorite/create":
            case "/favorite/delete":
                for (String type : favorites.keySet()) {
                    String id = r.params.get(type.substring(0, type.length() - 1) + "_ids");
                    if (id == null) continue;
                    favorites.get(type).remove(id);
                    if (p.endsWith("create")) favorites.get(type).add(0, id);
                }
                return obj("status", "success");
            case "/purchase/getUserPurchases":
                return obj("albums", page(r, of(albums, purchasedAlbums)), "tracks", page(r, of(tracks, purchasedTracks)));
            case "/purchase/getUserPurchasesIds": {
                List<Object> l = new ArrayList<>();
                for (String id : purchasedTracks) l.add(obj("id", id));
                return obj("tracks", page(r, l));
            }
            case "/playlist/getUserPlaylists": return obj("playlists", page(r, of(playlists, userPlaylists)));
            case "/track/getFileUrl": {
                String id = r.params.get("track_id"), format = r.params.get("format_id"), ts = r.params.get("request_ts");
                String signed = format == null ? "trackgetFileUrltrack_id" + id + ts + appSecret
                        : "trackgetFileUrlformat_id" + format + "track_id" + id + ts + appSecret;
                if (!md5(signed).equals(r.params.get("request_sig"))) throw error(400, "Invalid Request Signature parameter (request_sig)");
                if (!tracks.containsKey(id)) throw error(404, "No result matching given argument");
                return obj("track_id", id, "format_id", format == null ? "5" : format, "url", getBaseUrl() + "/audio/" + id,
                        "sample", format == null, "sampling_rate", 44.1, "bit_depth", 16);
            }
            case "/track/reportStreamingStart":
            case "/track/reportStreamingEnd":
                streamReports.add(p.substring(7) + " " + r.params.get("events"));
                return obj("status", "success");
            default:
                return null;
        }
    }
}
