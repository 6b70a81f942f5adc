package com.evvera.android.bubbleupnp;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dravonex.trakt5.TraktV2;

/**
 * Settings › Trakt: the Trakt account the scrobbler reports to. The account's OAuth access token
 * is kept under "trakt_access_token"; the app's Trakt client id and secret come from the system
 * properties "trakt.client.id" and "trakt.client.secret" (the tree holds no key).
 */
public class TraktPrefsActivity extends BasePreferenceActivity {

    static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

    /**
     * The Trakt client, signed in with the saved token when there is one.
     */
    public static TraktV2 getTraktApi() {
        TraktV2 trakt = new TraktV2(System.getProperty("trakt.client.id", ""), System.getProperty("trakt.client.secret", ""), REDIRECT_URI);
        String token = getPrefs().getString("trakt_access_token", null);
        if (token != null)
            trakt.accessToken(token);
        return trakt;
    }

    public static boolean isSignedIn() {
        return getPrefs().getString("trakt_access_token", null) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Trakt");

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        final Preference account = new Preference(this);
        account.setKey("trakt_sign_out");
        account.setTitle(isSignedIn() ? "Sign out" : "Not signed in");
        account.setEnabled(isSignedIn());
        account.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getPrefs().edit().remove("trakt_access_token").commit();
                account.setTitle("Not signed in");
                account.setEnabled(false);
                return true;
            }
        });
        screen.addPreference(account);
        setPreferenceScreen(screen);
    }
}
