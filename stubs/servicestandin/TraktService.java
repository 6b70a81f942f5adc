package servicestandin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Trakt API and its sign-in page (they can't be had here): the OAuth code grant
 * (a plain sign-in form that redirects back with a code, then the code exchanged for tokens),
 * movie search from the movies it is given, and scrobble start/pause/stop, which it records
 * (action and progress; a stop at 80% or more counts as watched). It also stands in for the guessit
 * web service the app names videos with (/guessit?filename=: title, year, and season/episode from
 * an "SxxEyy" in the file name). Addresses: {@link #apiUrl()} (system property "trakt.api.url",
 * and "guessit.url" for {@link #getBaseUrl()}) and {@link #authorizeUrl()} ("trakt.authorize.url").
 */
public class TraktService extends JsonService {
    final String username, password;
    final Map<String, Map<String, Object>> movies = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    public final List<String> scrobbles = new ArrayList<>();
    String accessToken;

    public TraktService(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String apiUrl() { return getBaseUrl() + "/"; }

    public String authorizeUrl() { return getBaseUrl() + "/oauth/authorize"; }

    public void addMovie(int traktId, String title, int year, String imdb) {
        movies.put(String.valueOf(traktId), obj("title", title, "year", year,
                "ids", obj("trakt", traktId, "slug", title.toLowerCase(Locale.ROOT).replace(' ', '-'), "imdb", imdb, "tmdb", traktId * 10)));
    }

    /** A code as the sign-in page would hand back after the user signed in. */
    public synchronized String signIn(String user, String pass, String clientId) {
        if (!username.equals(user) || !password.equals(pass)) return null;
        String code = UUID.randomUUID().toString();
        codes.put(code, clientId);
        return code;
    }

    @Override
    protected synchronized Object answer(Request r) throws Status {
        if (r.path.equals("/oauth/authorize") && r.method.equals("POST")) {
            String code = signIn(r.params.get("username"), r.params.get("password"), r.params.get("client_id"));
            if (code == null) return new Raw(401, "text/html", "<html><body>Wrong username or password</body></html>", null);
            return new Raw(302, null, null, r.params.get("redirect_uri") + "?code=" + code + "&state=" + r.params.get("state"));
        }
        if (r.path.equals("/oauth/authorize"))
            return new Raw(200, "text/html", "<html><body><form method='post'><input name='username'/>"
                    + "<input name='password' type='password'/><button>Sign in</button></form></body></html>", null);
        JsonObject body = r.body.startsWith("{") ? JsonParser.parseString(r.body).getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, String> e : r.params.entrySet()) if (!body.has(e.getKey())) body.addProperty(e.getKey(), e.getValue());
        if (r.path.equals("/oauth/token")) {
            String code = body.has("code") ? body.get("code").getAsString() : null;
            String clientId = code == null ? null : codes.remove(code);
            if (clientId == null || !clientId.equals(body.get("client_id").getAsString()))
                throw new Status(401, obj("error", "invalid_grant", "error_description", "The provided authorization grant is invalid"));
            accessToken = UUID.randomUUID().toString();
            return obj("access_token", accessToken, "token_type", "bearer", "expires_in", 7776000,
                    "refresh_token", UUID.randomUUID().toString(), "scope", "public", "created_at", System.currentTimeMillis() / 1000);
        }
        if (r.path.equals("/guessit"))
            return guessIt(r.params.getOrDefault("filename", ""));
        if (r.path.startsWith("/search/")) {
            String q = r.params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> m : movies.values())
                if (((String) m.get("title")).toLowerCase(Locale.ROOT).contains(q)) l.add(obj("type", "movie", "score", 100.0, "movie", m));
            return l;
        }
        if (r.path.startsWith("/scrobble/")) {
            if (accessToken == null || !("Bearer " + accessToken).equals(r.header("Authorization")))
                throw new Status(401, obj("error", "unauthorized"));
            String action = r.path.substring("/scrobble/".length());
            double progress = body.has("progress") ? body.get("progress").getAsDouble() : 0;
            if (action.equals("stop")) action = progress >= 80 ? "scrobble" : "pause";
            String title = body.has("movie") ? body.getAsJsonObject("movie").get("title").getAsString() : "episode";
            scrobbles.add(action + " " + title + " " + progress);
            return obj("id", scrobbles.size(), "action", action, "progress", progress,
                    "movie", body.has("movie") ? movies.values().stream().filter(m -> m.get("title").equals(title)).findFirst().orElse(null) : null);
        }
        return null;
    }

    /** The parts of a video's file name: "The.Movie.1999.mkv", "Some Show S01E02.mp4". */
    static Map<String, Object> guessIt(String filename) {
        String name = filename.substring(filename.lastIndexOf('/') + 1).replaceAll("\\.[A-Za-z0-9]{2,4}$", "").replaceAll("[._]", " ");
        Map<String, Object> guess = obj("type", "movie");
        int end = name.length();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bS(\\d{1,2})E(\\d{1,3})\\b").matcher(name);
        if (m.find()) {
            guess = obj("type", "episode", "season", String.valueOf(Integer.parseInt(m.group(1))), "episode", String.valueOf(Integer.parseInt(m.group(2))));
            end = m.start();
        }
        m = java.util.regex.Pattern.compile("\\b(19|20)\\d{2}\\b").matcher(name);
        if (m.find() && m.start() > 0) {
            guess.put("year", Integer.parseInt(m.group()));
            end = Math.min(end, m.start());
        }
        guess.put("title", name.substring(0, end).replaceAll("[\\s(\\[-]+$", "").trim());
        return guess;
    }
}
