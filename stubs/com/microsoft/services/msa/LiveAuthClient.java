// Stand-in for the Microsoft account (MSA) sign-in library com.microsoft.services.msa (served by no
// registry): OAuth 2.0 sign-in with the authorize page in a WebView dialog, token requests over the
// app's HTTP client (the static httpClient the app sets; a default client otherwise), the refresh
// token kept in shared preferences (and forgotten when the server refuses it). The sign-in address
// is Microsoft's unless the system property "msa.auth.url" points elsewhere.
package com.microsoft.services.msa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

public class LiveAuthClient {
    /** The HTTP client of the token requests, set by the app. */
    public static HttpClient httpClient;

    private static final String PREFS_NAME = "com.microsoft.live";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";

    private final SharedPreferences prefs;
    private final String clientId;
    private final String scopes;
    private final String authUrl = System.getProperty("msa.auth.url", "https://login.live.com");

    public LiveAuthClient(Context context, String clientId, Iterable<String> scopes) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.clientId = clientId;
        this.scopes = String.join(" ", scopes);
    }

    private String redirectUri() {
        return authUrl + "/oauth20_desktop.srf";
    }

    /** The access token got with the stored refresh token, or null when none is stored. */
    public String loginSilent() throws IOException {
        String refreshToken = prefs.getString(REFRESH_TOKEN_KEY, null);
        if (refreshToken == null)
            return null;
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("refresh_token", refreshToken));
        return requestToken(form);
    }

    /**
     * Shows the sign-in page and waits for the user (so not on the main thread). The access
     * token, or null when the user closes the dialog.
     */
    public String login(final Activity activity) throws IOException {
        final String[] result = new String[2]; // code, error
        final CountDownLatch done = new CountDownLatch(1);
        final String authorize = Uri.parse(authUrl + "/oauth20_authorize.srf").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("scope", scopes)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", redirectUri())
                .build().toString();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!url.startsWith(redirectUri()))
                            return false;
                        Uri uri = Uri.parse(url);
                        result[0] = uri.getQueryParameter("code");
                        result[1] = uri.getQueryParameter("error");
                        dialog.dismiss();
                        return true;
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        done.countDown();
                    }
                });
                dialog.setContentView(webView);
                dialog.show();
                webView.loadUrl(authorize);
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("sign-in interrupted");
        }
        if (result[1] != null)
            throw new IOException("sign-in refused: " + result[1]);
        if (result[0] == null)
            return null;
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "authorization_code"));
        form.add(new BasicNameValuePair("code", result[0]));
        return requestToken(form);
    }

    /** Forgets the stored tokens and ends the session at the sign-in server. */
    public void logout() throws IOException {
        prefs.edit().remove(REFRESH_TOKEN_KEY).apply();
        HttpGet get = new HttpGet(Uri.parse(authUrl + "/oauth20_logout.srf").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUri())
                .build().toString());
        try {
            EntityUtils.consumeQuietly(client().execute(get).getEntity());
        } finally {
            get.abort();
        }
    }

    private String requestToken(List<NameValuePair> form) throws IOException {
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("redirect_uri", redirectUri()));
        form.add(new BasicNameValuePair("scope", scopes));
        HttpPost post = new HttpPost(authUrl + "/oauth20_token.srf");
        post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
        try {
            HttpResponse response = client().execute(post);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200) {
                // a refresh token the server no longer takes is forgotten: the next sign-in asks the user
                if (body.contains("invalid_grant"))
                    prefs.edit().remove(REFRESH_TOKEN_KEY).apply();
                throw new IOException("token request failed: " + body);
            }
            JSONObject answer = new JSONObject(body);
            String refreshToken = answer.optString("refresh_token", null);
            if (refreshToken != null)
                prefs.edit().putString(REFRESH_TOKEN_KEY, refreshToken).apply();
            return answer.getString("access_token");
        } catch (JSONException e) {
            throw new IOException("bad token answer: " + e.getMessage(), e);
        } finally {
            post.abort();
        }
    }

    private static synchronized HttpClient client() {
        if (httpClient == null)
            httpClient = HttpClients.createDefault();
        return httpClient;
    }
}
