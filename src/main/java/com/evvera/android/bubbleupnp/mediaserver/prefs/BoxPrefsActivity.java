/*
 * Manages sign-in to a Box account for the media server and supplies one shared, lazily built
 * BoxClient to the rest of the app. Stored auth lives in the default SharedPreferences under
 * box_auth (serialized OAuth data kept as a hex string) and box_login. getClient builds the static
 * client from box_auth on first use, and a refresh listener rewrites box_auth whenever the library
 * refreshes tokens. The settings screen starts ThemedOAuthActivity, saves the returned auth in
 * onActivityResult and resets the static client so the next getClient rebuilds it; revoking clears
 * everything. In picker mode (a link-account intent) no preferences are loaded: OAuth starts at
 * once and the activity finishes after the result.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.BoxConfigBuilder;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxServerError;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxJSONException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.DisplayPrefsActivity;
import com.evvera.android.bubbleupnp.LibraryFragment;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.logging.Logger;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.jupnp.util.io.HexBin;

public class BoxPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger logger = Logger.getLogger(BoxPrefsActivity.class.getName());

    /**
     * Gson target for the JSON carried in a server error message; only the error field is read, in
     * getErrorDisplayString.
     */
    public static class BoxErrorMessage {
        public String error;
    }

    /**
     * The library's OAuth screen with the app theme applied before setup; if the library's
     * onCreate throws, it shows a toast with the reason and finishes instead of crashing.
     */
    public static class ThemedOAuthActivity extends com.box.boxandroidlibv2.activities.OAuthActivity {
        @Override
        public void onCreate(Bundle state) {
            DisplayPrefsActivity.applyTheme(this);

            try {
                super.onCreate(state);
            } catch (Throwable e) {
                AppUtils.showLongToast(this, getString(R.string.failed_to_start_activity, org.seamless.util.Exceptions.getMessage(e)));
                finish();
            }
        }
    }

    /**
     * Removes both stored keys and drops the cached client, so getClient returns null until a new
     * login is saved. commit writes synchronously, so the keys are gone before this returns.
     */
    private static void clearAuth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("box_login");
        edit.remove("box_auth");
        edit.commit();

        client = null;
        logger.info("Box: cleared saved auth");
    }

    /**
     * Set only after authenticate succeeds in getClient; reset to null by clearAuth and by
     * onActivityResult before new auth is saved.
     */
    static BoxClient client;

    /**
     * Returns 16384 when box_enable is true (true when unset), otherwise 0.
     */
    public static int getContentFlag() {
        return getPrefs().getBoolean("box_enable", true) ? 16384 : 0;
    }

    /**
     * Returns the cached client or builds one from box_auth: hex string to bytes, then
     * AppUtils.decryptToString to JSON, then parsed as BoxAndroidOAuthData and passed to
     * authenticate. Returns null when nothing is stored or any step throws; the cache stays empty
     * so a later call tries again. Synchronized so two concurrent callers don't both build a
     * client.
     */
    public static synchronized BoxClient getClient(final Context context) {
        if (client != null)
            return client;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String b64AuthData = prefs.getString("box_auth", null);
        if (b64AuthData == null) {
            logger.warning("Box: no stored auth data");

            return null;
        }

        BoxConfigBuilder builder = new BoxConfigBuilder();
        BoxConnectionManagerBuilder.BoxConnectionManager boxConnectionManager = new BoxConnectionManagerBuilder().build();
        BoxClient client = new BoxAndroidClient(BubbleUpnpApp.getInstance().getAltApiKey(), BubbleUpnpApp.getInstance().getSecondaryApiKey(), null, null, builder.build(), boxConnectionManager);

        // The identity check stops a client that was replaced or cleared from overwriting stored
        // auth; if saving fails, the stored auth is wiped.
        client.addOAuthRefreshListener(new OAuthRefreshListener() {
            @Override
            public void onRefresh(IAuthData newAuthData) {
                if (BoxPrefsActivity.client != client)
                    return;

                logger.info("Box: auth data refreshed");

                try {
                    // login2 is null here, so box_login keeps its value and only box_auth is
                    // replaced.
                    saveAuth(context, client, null, newAuthData);
                } catch (BoxJSONException | IOException e) {
                    logger.warning("Box: save auth data failed: " + e);

                    clearAuth(context);
                }
            }
        });

        try {
            String authDataJson = AppUtils.decryptToString(HexBin.stringToBytes(b64AuthData));
            IAuthData authData = client.getJSONParser().parseIntoBoxObject(authDataJson, BoxAndroidOAuthData.class);
            // note: call before storing client into static variable so that initialization can be reattempted
            client.authenticate(authData);
            BoxPrefsActivity.client = client;
            return client;
        } catch (BoxJSONException | IOException | RuntimeException e) {
            logger.warning("Box: failed to deserialize auth data: " + e);

            return null;
        }
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("box_enable", true);
    }

    /**
     * Logs the full stack trace, then maps a server error whose JSON has error "invalid_grant" to
     * a fixed hint to revoke and log in again. Otherwise it returns the exception message, or
     * toString when the message is null. A message that is not valid JSON is logged and falls
     * through to the generic text.
     */
    public static String getErrorDisplayString(Exception e) {
        logger.warning(Log.getStackTraceString(e));

        if (e instanceof BoxServerException) {
            BoxServerException boxException = (BoxServerException) e;

            // the server error message may hold a JSON object with an "error" field
            BoxServerError error = boxException.getError();
            if (error != null) {
                try {
                    BoxErrorMessage errorMessage = new Gson().fromJson(error.getMessage(), BoxErrorMessage.class);
                    if (errorMessage != null && "invalid_grant".equals(errorMessage.error))
                        return "Box authentication error. Try to revoke and login again in Settings > Local and Cloud > Box";

                } catch (JsonSyntaxException e1) {
                    logger.warning("getBoxExceptionDisplayString: " + e1);

                }
            }
        }

        String errorString = e.getMessage();
        if (errorString == null)
            errorString = e.toString();

        return errorString;
    }

    public static String getLogin2(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("box_login", null);
    }

    /**
     * Picker mode means the activity was opened by a link-account intent to sign in and return,
     * not to show settings.
     */
    private boolean isPickerMode() {
        return LibraryFragment.isLinkAccountIntent(this);
    }

    /**
     * Returns early in picker mode because no preferences were loaded. Revoke is enabled only when
     * Box is enabled and a login is stored; the account summary shows the login or the "none"
     * string.
     */
    private void refreshPreferences() {
        if (isPickerMode())
            return;

        String login2 = getLogin2(this);
        boolean isEnabled = isEnabled(this);

        AppUtils.setPreferenceEnabledByKey(this, "box_revoke_access", isEnabled && login2 != null);

        Preference selectAccountPref = findPreference("box_select_account");
        selectAccountPref.setEnabled(isEnabled);
        selectAccountPref.setSummary(String.format("%s: %s", getString(R.string.account), login2 == null ? getString(R.string.none) : login2));
    }

    /**
     * Revokes the current access token on a background thread and returns silently when no client
     * can be built. onPostExecute clears stored auth whether or not revocation succeeded, then
     * toasts the outcome.
     */
    private void revokeAccess() {
        BoxClient boxClient = getClient(BoxPrefsActivity.this);
        if (boxClient == null)
            return;

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    boxClient.getOAuthManager().revokeOAuth(boxClient.getAuthData().getAccessToken(), BubbleUpnpApp.getInstance().getAltApiKey(), BubbleUpnpApp.getInstance().getSecondaryApiKey());
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                String toastText;

                if (e == null)
                    toastText = getString(R.string.revoked_access_successfully);
                else
                    toastText = getString(R.string.failed_to_revoke_access, getErrorDisplayString(e));

                clearAuth(BubbleUpnpApp.getInstance());
                AppUtils.showShortToast(BubbleUpnpApp.getInstance(), toastText);
            }
        }.execute();

    }

    /**
     * Serializes the auth data to JSON, turns it into bytes via AppUtils.decodeFromString and
     * stores them as a hex string under box_auth, the form getClient reads back. A null login2
     * leaves box_login untouched. Errors propagate to the caller.
     */
    private static void saveAuth(Context context, BoxClient client, String login2, IAuthData authData) throws BoxJSONException, IOException {
        byte data[] = AppUtils.decodeFromString(client.getJSONParser().convertBoxObjectToJSONString(authData));

        String b64AuthData = HexBin.bytesToString(data);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("box_auth", b64AuthData);
        if (login2 != null)
            edit.putString("box_login", login2);
        edit.commit();

        logger.info("Box: saved auth for: " + login2);
    }

    /**
     * Uses the library's intent builder for its extras, then retargets it to ThemedOAuthActivity;
     * request code 0 is what onActivityResult checks.
     */
    private void startOAuth() {
        Intent intent = com.box.boxandroidlibv2.activities.OAuthActivity.createOAuthActivityIntent(this, BubbleUpnpApp.getInstance().getAltApiKey(), BubbleUpnpApp.getInstance().getSecondaryApiKey(), false);
        intent.setClass(this, ThemedOAuthActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 0)
            return;

        // A cancel with data carries the library's exception text; a cancel with no data shows
        // nothing.
        if (resultCode == RESULT_CANCELED) {
            if (data != null)
                AppUtils.showLongToast(this, getString(R.string.authentication_failed, data.getStringExtra("exception")));
        } else {
            // Builds a separate client only to look up the current user's login for box_login; the
            // shared client is not set here.
            IAuthData authData = data.getParcelableExtra("boxAndroidClient_oauth");

            BoxClient boxClient = new BoxAndroidClient(BubbleUpnpApp.getInstance().getAltApiKey(),
                    BubbleUpnpApp.getInstance().getSecondaryApiKey(), null, null, null);
            boxClient.authenticate(authData);

            try {
                // Holding the class lock keeps getClient from rebuilding a client from the old
                // box_auth between the reset and the save.
                synchronized (BoxPrefsActivity.class) {
                    // The next getClient builds the shared client from the new auth.
                    client = null;
                    saveAuth(this, boxClient, boxClient.getUsersManager().getCurrentUser(null).getLogin(), authData);
                }

                // Reached only when saving succeeded, so picker callers get RESULT_OK only for a
                // stored login; otherwise the RESULT_CANCELED set in onCreate stands.
                if (isPickerMode())
                    setResult(RESULT_OK, getIntent());

            } catch (com.box.restclientv2.exceptions.BoxRestException | BoxServerException | AuthFatalFailureException | BoxJSONException | IOException e) {
                AppUtils.showLongToast(this, getString(R.string.authentication_failed, getErrorDisplayString(e)));
            }
        }

        // In picker mode, any result ends the activity, including cancel or failure.
        if (isPickerMode())
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.box);

        // A cancel result is set first so leaving before a successful login reports failure to the
        // caller.
        if (isPickerMode()) {
            setResult(RESULT_CANCELED, getIntent());
            startOAuth();
            return;
        }

        addPreferencesFromResource(R.xml.box_prefs);
        findPreference("box_select_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startOAuth();
                return true;
            }
        });
        findPreference("box_revoke_access").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                revokeAccess();
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        logger.info("onPause");

        super.onPause();

        // Listens only while resumed.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        logger.info("onResume");

        super.onResume();

        // Refreshes before registering, since changes made while paused were not observed.
        refreshPreferences();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these two keys affect what refreshPreferences shows.
        if (key.equals("box_enable") || key.equals("box_login"))
            refreshPreferences();
    }
}
