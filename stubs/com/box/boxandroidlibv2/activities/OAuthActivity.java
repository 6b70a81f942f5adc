// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): the sign-in screen. It shows
// Box's authorize page in a WebView, catches the redirect that carries the authorization code,
// trades the code for tokens at the OAuth token endpoint and returns them as the extra
// "boxAndroidClient_oauth"; a failure returns RESULT_CANCELED with the message in "exception".
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.IBoxConfig;
import com.box.restclientv2.BoxRESTClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthActivity extends Activity {
    private static final String REDIRECT_URI = "https://localhost/box-oauth";
    private static final String EXTRA_CLIENT_ID = "client_id";
    private static final String EXTRA_CLIENT_SECRET = "client_secret";

    private final IBoxConfig config = new BoxConfigBuilder().build();
    private String state;
    private boolean handled;

    /** allowLoadRedirectPage is taken for its place only: the redirect page is never loaded. */
    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret, boolean allowLoadRedirectPage) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, clientId);
        intent.putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        final String clientSecret = getIntent().getStringExtra(EXTRA_CLIENT_SECRET);
        state = UUID.randomUUID().toString();

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI))
                    return false;
                onRedirect(Uri.parse(url), clientId, clientSecret);
                return true;
            }
        });
        webView.loadUrl(Uri.parse(config.getAuthorizeUrl()).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("state", state)
                .build().toString());
    }

    private void onRedirect(Uri uri, final String clientId, final String clientSecret) {
        if (handled)
            return;
        handled = true;
        final String code = uri.getQueryParameter("code");
        if (!state.equals(uri.getQueryParameter("state"))) {
            fail("Box: authorization answer for another request");
        } else if (code == null) {
            fail("Box: authorization refused: " + uri.getQueryParameter("error"));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    exchange(code, clientId, clientSecret);
                }
            }, "BoxOAuth").start();
        }
    }

    private void exchange(String code, String clientId, String clientSecret) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        form.put("redirect_uri", REDIRECT_URI);
        try {
            BoxRESTClient.Response response = new BoxRESTClient(15000, 30000).execute("POST", config.getOAuthUrl() + "/token", null, form, null);
            String body = response.text();
            if (response.status != 200)
                throw new Exception("Box: token request failed: " + body);
            final BoxAndroidOAuthData data = BoxAndroidOAuthData.fromJson(body);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, new Intent().putExtra("boxAndroidClient_oauth", data));
                    finish();
                }
            });
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fail(e.getMessage());
                }
            });
        }
    }

    private void fail(String message) {
        setResult(RESULT_CANCELED, new Intent().putExtra("exception", message));
        finish();
    }
}
