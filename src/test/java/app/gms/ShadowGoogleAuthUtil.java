/*
 * Lets Robolectric tests get real OAuth tokens through GoogleAuthUtil. getToken first looks in two
 * static maps for the account and scope. On a miss it posts a form to the token endpoint and
 * caches the returned access and refresh tokens. clearToken drops only the access token, so the
 * next getToken exchanges the kept refresh token. Robolectric calls reset between tests, so no
 * tokens carry over.
 */
package app.gms;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' token service (there are no Play services on the JVM): the
 * device's Google account gets its access tokens from the Google accounts' OAuth endpoints at the
 * address in the system property "google.accounts.url" (the first time through the authorize
 * address, which consents at once; later with the refresh token) and keeps them until cleared.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /**
     * Both maps use the key built in getToken. Whether refresh holds that key decides which grant
     * the next fetch sends.
     */
    private static final Map<String, String> access = new ConcurrentHashMap<>(), refresh = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        access.clear();
        refresh.clear();
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        // One account asking for two scopes gets two separate cache entries, each with its own
        // tokens.
        String key = accountName + " " + scope;
        if (access.containsKey(key))
            return access.get(key);
        String base = System.getProperty("google.accounts.url");
        String form = "client_id=play-services&";
        if (refresh.containsKey(key)) {
            form += "grant_type=refresh_token&refresh_token=" + encode(refresh.get(key));
        } else {
            HttpURLConnection consent = (HttpURLConnection) new URL(base + "/o/oauth2/auth?response_type=code&client_id=play-services&redirect_uri="
                    + encode("http://localhost/") + "&scope=" + encode(scope) + "&login_hint=" + encode(accountName)).openConnection();
            // This must be set before getHeaderField sends the request; the code is read from the
            // Location header of the authorize response instead of following the redirect.
            consent.setInstanceFollowRedirects(false);
            // The code query parameter of the redirect target becomes the authorization_code grant
            // for the exchange below.
            form += "grant_type=authorization_code&code=" + encode(Uri.parse(consent.getHeaderField("Location")).getQueryParameter("code"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(base + "/o/oauth2/token").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = post.getResponseCode();
        // For an error status, HttpURLConnection's getInputStream throws, so the error stream
        // supplies the body that goes into the exception.
        try (InputStream in = status == 200 ? post.getInputStream() : post.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                // A refused exchange drops the refresh token, so the next call starts again with
                // consent instead of resending a token the server rejected.
                refresh.remove(key);
                throw new GoogleAuthException(body);
            }
            JSONObject tokens = new JSONObject(body);
            access.put(key, tokens.getString("access_token"));
            // getString throws JSONException when the response has no refresh_token, and the catch
            // below turns that into an IOException.
            refresh.put(key, tokens.getString("refresh_token"));
            return tokens.getString("access_token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        // Removes one cached entry whose value equals the token through the map's values view. The
        // refresh token stays, so the next getToken for that key refreshes instead of asking for
        // consent.
        access.values().remove(token);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
