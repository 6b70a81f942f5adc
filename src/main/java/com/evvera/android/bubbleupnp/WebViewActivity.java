/*
 * Builds a WebView screen from the intent extras. It sets the title and the up button, and
 * finishes at once when there is no text. Otherwise it sets up JavaScript, the cache mode and
 * cookies, then loads the text either as an address or as inline HTML. Back goes through the page
 * history first, and the up button closes the screen.
 */
package com.evvera.android.bubbleupnp;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.logging.Logger;

/**
 * Shows a page in a WebView. Extras: "text" is either an address (http, https, file, ...) or
 * HTML text shown as is; "windowTitle" the title; "clearCookies" (default false) removes all
 * cookies first; "useCache" (default true) false loads the page without the cache.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final Logger log = Logger.getLogger(WebViewActivity.class.getName());

    protected WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra("text");
        String title = getIntent().getStringExtra("windowTitle");
        if (title != null) {
            setTitle(title);
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(title);
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Finishing here leaves webView null, which is why onBackPressed checks it.
        if (text == null) {
            log.warning("no text to show");
            finish();
            return;
        }

        webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (!getIntent().getBooleanExtra("useCache", true))
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (getIntent().getBooleanExtra("clearCookies", false))
            CookieManager.getInstance().removeAllCookies(null);
        setContentView(webView);

        if (text.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*://.*"))
            webView.loadUrl(text);
        else
            webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
