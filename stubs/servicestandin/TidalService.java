/*
 * Serves TIDAL-shaped JSON from an in-memory catalogue, with fixed values and catch-all answers
 * where TIDAL filters or personalises.
 */
package servicestandin;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TIDAL web API, its PKCE sign-in page and its token server (they can't be had
 * here). It serves, from the small catalogue it is given (artists, albums, tracks with audio files,
 * playlists, genres, moods), the calls TidalClient makes: username/password login, the OAuth2
 * authorization-code (with its code verifier) and refresh-token grants, sessions, subscription,
 * favourites (listed, added, removed), user playlists, album/playlist/artist listings, search,
 * track radio (the other tracks of the artist), stream URLs (plain and as a playback-info
 * manifest) and mixes. One account; calls for the user need its session id or access token.
 * Addresses for the app: {@link #apiUrl()}, {@link #getBaseUrl()} (login and token server).
 */
public class TidalService extends JsonService {
    final String username, password, userId = "1001", countryCode = "US";
    final String subscriptionQuality;
    final Map<String, Map<String, Object>> artists = new LinkedHashMap<>(), albums = new LinkedHashMap<>(),
            tracks = new LinkedHashMap<>(), playlists = new LinkedHashMap<>();
    final Map<String, List<String>> playlistTracks = new LinkedHashMap<>();
    final List<Map<String, Object>> genres = new ArrayList<>(), moods = new ArrayList<>();
    final Map<String, List<String>> favorites = new LinkedHashMap<>();
    final List<String> userPlaylists = new ArrayList<>();
    final Map<String, String> codeChallenges = new LinkedHashMap<>();
    String sessionId, accessToken, refreshToken;

    public TidalService(String username, String password, String subscriptionQuality) {
        this.username = username;
        this.password = password;
        this.subscriptionQuality = subscriptionQuality;
        for (String k : new String[]{"albums", "artists", "tracks", "playlists"}) favorites.put(k, new ArrayList<>());
    }

    public String apiUrl() { return getBaseUrl() + "/v1"; }

    public void addArtist(String id, String name) {
        artists.put(id, obj("id", id, "name", name, "picture", "pic-" + id));
    }

    public void addAlbum(String id, String title, String artistId) {
        albums.put(id, obj("id", id, "title", title, "artist", artists.get(artistId), "streamReady", true,
                "allowStreaming", true, "numberOfTracks", 0, "audioQuality", "LOSSLESS", "cover", "cover-" + id, "type", "ALBUM"));
    }

    public void addTrack(String id, String title, String albumId, int trackNumber, int duration, File audioFile) {
        Map<String, Object> album = albums.get(albumId);
        album.put("numberOfTracks", ((Integer) album.get("numberOfTracks")) + 1);
        tracks.put(id, obj("id", id, "title", title, "trackNumber", trackNumber, "volumeNumber", 1, "album", album,
                "duration", duration, "artist", album.get("artist"), "audioQuality", "LOSSLESS", "streamReady", true,
                "allowStreaming", true, "peak", 0.9, "replayGain", -6.5));
        audio.put(id, audioFile);
    }

    public void addPlaylist(String uuid, String title, boolean ownedByUser, String... trackIds) {
        playlists.put(uuid, obj("uuid", uuid, "title", title, "image", "img-" + uuid, "description", title));
        playlistTracks.put(uuid, List.of(trackIds));
        if (ownedByUser) userPlaylists.add(uuid);
    }

    public void addGenre(String path, String name) {
        genres.add(obj("name", name, "path", path, "image", "genre-" + path, "hasAlbums", true, "hasArtists", true,
                "hasTracks", true, "hasPlaylists", true));
    }

    public void addMood(String path, String name) {
        moods.add(obj("name", name, "path", path, "image", "mood-" + path, "hasPlaylists", true));
    }

    public List<String> getFavorites(String kind) { return favorites.get(kind); }

    static Status error(int status, int subStatus, String message) {
        return new Status(status, obj("status", status, "subStatus", subStatus, "userMessage", message));
    }

    static Map<String, Object> page(Request r, List<?> all) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 50);
        List<?> items = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
        return obj("limit", limit, "offset", offset, "totalNumberOfItems", all.size(), "items", items);
    }

    List<Object> favoriteItems(String kind) {
        List<Object> l = new ArrayList<>();
        Map<String, Map<String, Object>> from = kind.equals("albums") ? albums : kind.equals("artists") ? artists
                : kind.equals("tracks") ? tracks : playlists;
        // Every favourite gets the same fixed created date, whereas TIDAL reports when the item
        // was added.
        for (String id : favorites.get(kind)) l.add(obj("created", "2024-01-01T00:00:00.000+0000", "item", from.get(id)));
        return l;
    }

    List<Object> matching(Map<String, Map<String, Object>> from, String key, String query) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : from.values())
            if (((String) m.get(key)).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) l.add(m);
        return l;
    }

    void checkUser(Request r) throws Status {
        String auth = r.header("Authorization");
        boolean ok = sessionId != null && sessionId.equals(r.header("X-Tidal-SessionId"))
                || accessToken != null && ("Bearer " + accessToken).equals(auth);
        if (!ok) throw error(401, 11002, "Session is invalid or has expired");
    }

    Map<String, Object> newToken() {
        accessToken = UUID.randomUUID().toString();
        if (refreshToken == null) refreshToken = UUID.randomUUID().toString();
        sessionId = UUID.randomUUID().toString();
        return obj("access_token", accessToken, "refresh_token", refreshToken, "expires_in", 3600,
                "user", obj("username", username, "userId", userId));
    }

    static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected synchronized Object answer(Request r) throws Status {
        String p = r.path.startsWith("/v1/") && !r.path.startsWith("/v1/oauth2") ? r.path.substring(3) : r.path;
        String[] s = p.split("/");
        if (p.equals("/authorize") && r.method.equals("GET")) {
            String q = "redirect_uri=" + URLEncoder.encode(r.params.getOrDefault("redirect_uri", ""), StandardCharsets.UTF_8)
                    + "&code_challenge=" + r.params.getOrDefault("code_challenge", "")
                    + "&state=" + URLEncoder.encode(r.params.getOrDefault("state", ""), StandardCharsets.UTF_8);
            return new Raw(200, "text/html", "<html><body><form method='post' action='/authorize?" + q + "'>"
                    + "<input name='username'/><input name='password' type='password'/><button>Log in</button></form></body></html>", null);
        }
        if (p.equals("/authorize")) {
            if (!username.equals(r.params.get("username")) || !password.equals(r.params.get("password")))
                return new Raw(401, "text/html", "<html><body>Wrong username or password</body></html>", null);
            String code = UUID.randomUUID().toString();
            codeChallenges.put(code, r.params.get("code_challenge"));
            String state = r.params.get("state");
            return new Raw(302, null, null, r.params.get("redirect_uri") + "?code=" + code
                    + (state == null || state.isEmpty() ? "" : "&state=" + state));
        }
        if (p.equals("/v1/oauth2/token")) {
            String grant = r.params.get("grant_type");
            if ("authorization_code".equals(grant)) {
                String challenge = codeChallenges.remove(r.params.get("code"));
                if (challenge == null || r.params.get("code_verifier") == null || !challenge.equals(s256(r.params.get("code_verifier"))))
                    throw new Status(400, obj("error", "invalid_grant", "userMessage", "Invalid authorization code"));
                return newToken();
            }
            if ("refresh_token".equals(grant) && refreshToken != null && refreshToken.equals(r.params.get("refresh_token")))
                return newToken();
            throw new Status(400, obj("error", "invalid_grant", "userMessage", "Invalid refresh token"));
        }
        if (p.equals("/login/username")) {
            if (!username.equals(r.params.get("username")) || !password.equals(r.params.get("password")))
                throw error(401, 3001, "Invalid username or password");
            sessionId = UUID.randomUUID().toString();
            return obj("userId", userId, "sessionId", sessionId, "countryCode", countryCode);
        }
        if (p.equals("/logout")) {
            sessionId = null;
            return new Raw(204, null, null, null);
        }
        // catalogue calls that need no user
        if (p.equals("/genres")) return genres;
        if (p.equals("/moods")) return moods;
        // Every playlist is returned whatever the mood path, and every item of the kind whatever
        // the genre path, whereas TIDAL lists only that mood's or genre's items.
        if (s.length == 4 && s[1].equals("moods") && s[3].equals("playlists")) return page(r, new ArrayList<>(playlists.values()));
        if (s.length == 4 && s[1].equals("genres")) {
            Map<String, Map<String, Object>> from = s[3].equals("albums") ? albums : s[3].equals("artists") ? artists
                    : s[3].equals("tracks") ? tracks : playlists;
            return page(r, new ArrayList<>(from.values()));
        }
        // Featured, mixes and promotions always come back empty here.
        if (p.equals("/featured")) return List.of();
        if (p.startsWith("/search/")) {
            String q = r.params.getOrDefault("query", "");
            // Any search type other than albums or artists, such as playlists, gets matching
            // tracks, whereas TIDAL searches the kind that is named.
            return page(r, s[2].equals("albums") ? matching(albums, "title", q)
                    : s[2].equals("artists") ? matching(artists, "name", q) : matching(tracks, "title", q));
        }
        checkUser(r);
        if (p.equals("/sessions") || p.startsWith("/sessions/"))
            return obj("sessionId", sessionId, "userId", userId, "countryCode", countryCode, "subscriptionType", "HIFI");
        if (p.equals("/users/" + userId + "/subscription"))
            return obj("status", subscriptionQuality == null ? "NO_SUBSCRIPTION" : "ACTIVE", "highestSoundQuality", subscriptionQuality);
        if (s.length >= 4 && s[1].equals("users") && s[3].equals("favorites")) {
            List<String> fav = favorites.get(s[4]);
            if (r.method.equals("GET")) return page(r, favoriteItems(s[4]));
            if (r.method.equals("POST")) {
                String id = r.params.get(s[4].equals("playlists") ? "uuid" : s[4].substring(0, s[4].length() - 1) + "Id");
                if (!fav.contains(id)) fav.add(0, id);
            } else {
                fav.remove(s[5]);
            }
            return new Raw(200, "application/json", "", null);
        }
        if (s.length == 4 && s[1].equals("users") && s[3].equals("playlists")) {
            List<Object> l = new ArrayList<>();
            for (String u : userPlaylists) l.add(playlists.get(u));
            return page(r, l);
        }
        if (s.length == 4 && s[1].equals("albums") && s[3].equals("items")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> t : tracks.values())
                if (s[2].equals(((Map) t.get("album")).get("id"))) l.add(obj("item", t, "type", "track"));
            return page(r, l);
        }
        if (s.length == 4 && s[1].equals("playlists") && s[3].equals("tracks")) {
            List<Object> l = new ArrayList<>();
            for (String id : playlistTracks.getOrDefault(s[2], List.of())) l.add(tracks.get(id));
            return page(r, l);
        }
        if (s.length == 4 && s[1].equals("artists")) {
            List<Object> l = new ArrayList<>();
            if (s[3].equals("albums")) {
                for (Map<String, Object> a : albums.values()) if (s[2].equals(((Map) a.get("artist")).get("id"))) l.add(a);
            } else if (s[3].equals("toptracks") || s[3].equals("radio")) {
                for (Map<String, Object> t : tracks.values()) if (s[2].equals(((Map) t.get("artist")).get("id"))) l.add(t);
            }
            return page(r, l);
        }
        if (s.length >= 3 && s[1].equals("tracks")) {
            Map<String, Object> t = tracks.get(s[2]);
            if (t == null) throw error(404, 2001, "Track not found");
            if (s.length == 3) return t;
            if (s[3].equals("radio")) {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> o : tracks.values()) if (o != t && o.get("artist") == t.get("artist")) l.add(o);
                return page(r, l);
            }
            String quality = r.params.getOrDefault("soundQuality", r.params.get("audioquality"));
            String url = getBaseUrl() + "/audio/" + s[2];
            if (s[3].equals("streamurl")) return obj("url", url, "soundQuality", quality);
            String manifest = Base64.getEncoder().encodeToString(gson.toJson(obj("mimeType", "audio/flac", "urls", List.of(url)))
                    .getBytes(StandardCharsets.UTF_8));
            return obj("trackId", s[2], "audioQuality", quality, "manifestMimeType", "application/vnd.tidal.bts", "manifest", manifest);
        }
        if (p.startsWith("/pages/my_collection_my_mixes"))
            return obj("rows", List.of(obj("modules", List.of(obj("pagedList", obj("items", List.of()))))));
        if (s.length == 4 && s[1].equals("mixes")) return page(r, List.of());
        if (p.equals("/promotions")) return page(r, List.of());
        return null;
    }
}
