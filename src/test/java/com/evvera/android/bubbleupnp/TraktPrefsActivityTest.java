/*
 * Links a Trakt account through TraktPrefsActivity under Robolectric, against a local TraktService
 * that knows one user. The test stores a state value and signs the user in on the service to get a
 * code. It then opens the settings screen with the redirect URI carrying that code and the same
 * state, and expects a signed-in account holding an access token.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import servicestandin.TraktService;

/** Linking Trakt from its settings screen: the sign-in page's redirect code exchanged with the Trakt stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TraktPrefsActivityTest {

    @Test
    public void linksTheAccountFromTheRedirect() throws Exception {
        TraktService trakt = new TraktService("ann", "pw");
        trakt.start();
        System.setProperty("trakt.api.url", trakt.apiUrl());
        assertFalse(TraktPrefsActivity.isSignedIn());
        TraktPrefsActivity.getPrefs().edit().putString(TraktPrefsActivity.KEY_STATE, "s1").commit();

        String code = trakt.signIn("ann", "pw", TraktPrefsActivity.CLIENT_ID);
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(TraktPrefsActivity.REDIRECT_URI + "?code=" + code + "&state=s1"));
        Robolectric.buildActivity(TraktPrefsActivity.class, redirect).setup();
        // Polls up to 100 times, 50 ms apart (about five seconds), and idles the main looper each
        // pass so results posted back to it can run.
        for (int i = 0; i < 100 && !TraktPrefsActivity.isSignedIn(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(TraktPrefsActivity.isSignedIn());
        assertTrue(TraktPrefsActivity.getTraktApi().hasAccessToken());
        trakt.stop();
    }
}
