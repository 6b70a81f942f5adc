package com.evvera.android.bubbleupnp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dravonex.trakt5.TraktV2;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Trakt settings: links the Trakt account the scrobbler and the video info use (OAuth: the
 * sign-in page in the browser, its redirect back here with a code, the code exchanged for an
 * access token) and unlinks it. The app's Trakt client id and secret come from the system
 * properties "trakt.client.id" and "trakt.client.secret" (the tree holds no key); the sign-in
 * page's address is trakt's unless the system property "trakt.authorize.url" says otherwise.
 */
public class TraktPrefsActivity extends PreferenceActivity {
    private static final Logger LOGGER = Logger.getLogger(TraktPrefsActivity.class.getName());

    static final String CLIENT_ID = System.getProperty("trakt.client.id", "");
    static final String CLIENT_SECRET = System.getProperty("trakt.client.secret", "");
    static final String REDIRECT_URI = "app-trakt://oauth";
    static final String KEY_ACCESS_TOKEN = "trakt_access_token";
    static final String KEY_REFRESH_TOKEN = "trakt_refresh_token";
    static final String KEY_STATE = "trakt_oauth_state";

    Preference accountPref;

    // BasePreferenceActivity's, while that class is out of the build
    protected static synchronized SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
    }

    /** The Trakt client with the linked account's token, if any. */
    public static TraktV2 getTraktApi() {
        return new TraktV2(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).accessToken(getPrefs().getString(KEY_ACCESS_TOKEN, null));
    }

    public static boolean isSignedIn() {
        return getPrefs().getString(KEY_ACCESS_TOKEN, null) != null;
    }

    /** The sign-in page's address; the state ties its redirect to this request. */
    static String getAuthorizationUrl(String state) {
        return String.format(Locale.ROOT, "%s?response_type=code&client_id=%s&redirect_uri=%s&state=%s",
                System.getProperty("trakt.authorize.url", "https://trakt.tv/oauth/authorize"),
                CLIENT_ID, Uri.encode(REDIRECT_URI), state);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Trakt");
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        accountPref = new Preference(this);
        accountPref.setKey("trakt_account");
        accountPref.setTitle("Trakt account");
        accountPref.setOnPreferenceClickListener(preference -> {
            if (isSignedIn()) {
                getPrefs().edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply();
                updateAccount();
            } else {
                String state = UUID.randomUUID().toString();
                getPrefs().edit().putString(KEY_STATE, state).apply();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getAuthorizationUrl(state))));
            }
            return true;
        });
        screen.addPreference(accountPref);
        setPreferenceScreen(screen);
        updateAccount();
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRedirect(intent);
    }

    void updateAccount() {
        accountPref.setSummary(isSignedIn() ? "Linked (tap to unlink)" : "Not linked (tap to link)");
    }

    /** The sign-in page's redirect: a code for the state this screen sent, exchanged off the UI thread. */
    void handleRedirect(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !REDIRECT_URI.startsWith(data.getScheme() + "://"))
            return;
        String code = data.getQueryParameter("code");
        String state = data.getQueryParameter("state");
        if (code == null || state == null || !state.equals(getPrefs().getString(KEY_STATE, null))) {
            LOGGER.warning("trakt: redirect without a valid code or state");
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    retrofit2.Response<com.uwetrottmann.trakt5.entities.AccessToken> response =
                            new TraktV2(CLIENT_ID, CLIENT_SECRET, REDIRECT_URI).exchangeCodeForAccessToken(code);
                    if (!response.isSuccessful() || response.body() == null)
                        return "HTTP " + response.code();
                    getPrefs().edit().putString(KEY_ACCESS_TOKEN, response.body().access_token)
                            .putString(KEY_REFRESH_TOKEN, response.body().refresh_token).remove(KEY_STATE).apply();
                    return null;
                } catch (IOException e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error != null)
                    Toast.makeText(TraktPrefsActivity.this, "Trakt: " + error, Toast.LENGTH_LONG).show();
                updateAccount();
            }
        }.execute();
    }
}
