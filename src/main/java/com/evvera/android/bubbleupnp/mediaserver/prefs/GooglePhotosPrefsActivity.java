/*
 * Manages the Google Photos account used as a media source: a settings screen plus static helpers
 * that other code calls to sign in, load credentials and revoke access. Sign-in starts in
 * startSignIn, which launches the Google sign-in activity. Its result comes back through
 * handleActivityResult, which trades the server auth code for tokens over HTTP and passes them to
 * storeAccount. storeAccount writes or clears the saved account name, the credentials file and the
 * cached PhotosLibraryClient together; loadCredentials builds that client lazily from the file.
 * The static pendingSignIn field lets only one sign-in run at a time and is cleared when its
 * callback fires.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.LibraryFragment;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.utils.AppUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.real1.bebin2tv.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.auth.oauth2.UserCredentials;
import com.google.photos.library.v1.PhotosLibraryClient;
import com.google.photos.library.v1.PhotosLibrarySettings;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class GooglePhotosPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the saved OAuth user credentials. On Lollipop and later it lives in the no-backup
     * files directory, so it is left out of automatic backups; on older releases it lives in the
     * regular files directory. Whether it exists is what hasStoredCredentials reports.
     */
    static File credentialsFile = new File(
            AppUtils.isLollipopOrLater() ? BubbleUpnpApp.getInstance2().getNoBackupFilesDir() : BubbleUpnpApp.getInstance2().getFilesDir(),
            "gphotos");

    /**
     * Marks a sign-in in progress. Its callback is the wrapper built in startSignIn, which clears
     * pendingSignIn before forwarding the result.
     */
    static class PendingSignIn {
        public SignInCallback callback;
    }

    private static final Logger log = Logger.getLogger(GooglePhotosPrefsActivity.class.getName());


    static GoogleSignInOptions signInOptions;

    static {
        // Requests the email, which is later stored as the account name. It also requests a server
        // auth code with forced refresh-token issue, so handleActivityResult can obtain a refresh
        // token, and read-only access to the Photos library.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(AppUtils.decryptToString(BubbleUpnpApp.getInstance2().getKeyPartC()), true)
                .requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"));
        signInOptions = builder.build();
    }

    /**
     * Contributes bit 8192 to the content mask that MediaServerPrefsActivity.getContentFlags ORs
     * together, or 0 when the source is switched off; the setting defaults to on.
     */
    public static int getContentFlag() {
        return getPrefs().getBoolean("google_photos_enable", true) ? 8192 : 0;
    }

    /**
     * Cached client built by loadCredentials. storeAccount closes it and sets it to null whenever
     * the stored credentials change, so the next load reads the new file.
     */
    static PhotosLibraryClient credentials;

    /**
     * Returns the cached client, building it on first use from the credentials file. Throws
     * IOException (for example FileNotFoundException) when no credentials have been saved, so
     * callers that must not fail should check hasStoredCredentials first.
     */
    public static PhotosLibraryClient loadCredentials() throws IOException {
        if (credentials == null) {
            UserCredentials credentialsK1;
            FileInputStream fis = new FileInputStream(credentialsFile);
            credentialsK1 = UserCredentials.fromStream(fis);
            // The token server can be redirected through the google.oauth2.url system property;
            // with no property set, the URI is the default host plus /token.
            credentialsK1 = credentialsK1.toBuilder().setTokenServerUri(java.net.URI.create(System.getProperty("google.oauth2.url", "https://oauth2.googleapis.com") + "/token")).build();

            PhotosLibrarySettings.Builder credentialsK2builder = PhotosLibrarySettings.newBuilder();
            credentialsK2builder.setCredentialsProvider(FixedCredentialsProvider.create(credentialsK1));
            // The API endpoint likewise defaults to the library's own endpoint unless
            // google.photos.endpoint is set.
            credentialsK2builder.setEndpoint(System.getProperty("google.photos.endpoint", com.google.photos.library.v1.internal.stub.PhotosLibraryStubSettings.getDefaultEndpoint()));
            credentials = PhotosLibraryClient.initialize(credentialsK2builder.build());
        }
        return credentials;
    }

    private static PendingSignIn pendingSignIn;

    /**
     * Runs after a revoke attempt whether it succeeded or failed, so the refresh token is revoked
     * and local state cleared in both cases.
     */
    static void onRevokeSuccess() {
        revokeAccessToken();
    }

    /**
     * Callers subclass this and override onResult; startSignIn wraps the instance it is given.
     */
    public static class SignInCallback {
        public void onResult(boolean success) {
            throw null;
        }
    }

    /**
     * Launches the sign-in activity from the fragment, so the result is delivered to that fragment
     * and must be handed on to handleActivityResult. Returns without calling the callback when a
     * sign-in is already pending or no MainTabActivity instance exists.
     */
    public static void startSignIn(LibraryFragment fragment, final SignInCallback callback) {
        if (pendingSignIn != null) {
            return;
        }
        MainTabActivity activity = MainTabActivity.getInstance();

        if (activity == null) {
            return;
        }

        try {
            pendingSignIn = new PendingSignIn();
            // pendingSignIn is set before the intent is fired, so a second call made meanwhile is
            // ignored. The wrapper resets it before the caller's callback runs, so that callback
            // may start a new sign-in.
            pendingSignIn.callback = new SignInCallback() {
                @Override
                public void onResult(boolean success) {
                    pendingSignIn = null;
                    callback.onResult(success);
                }
            };
            Intent signInIntent = GoogleSignIn.getClient(activity, signInOptions).getSignInIntent();
            log.info("google photos: startActivityForResult: " + signInIntent);
            // 101 is the request code that handleActivityResult matches on.
            fragment.startActivityForResult(signInIntent, 101);
        } catch (ActivityNotFoundException e) {
            // The intent could not be launched, so the pending state is dropped here and failure
            // is reported right away.
            AppUtils.showLongToast(activity, "failed to start sign-in Intent: " + org.seamless.util.Exceptions.getMessage(e));
            pendingSignIn = null;
            callback.onResult(false);
        }

    }


    /**
     * Returns false for any request code other than 101 so the caller can route the result
     * elsewhere, and true once it has taken the result, even on failure. Success is reported
     * later, from the token request's callback, not from this call.
     */
    public static boolean handleActivityResult(
            int requestCode, int resultCode, final Intent intent) {
        if (requestCode != 101) {
            return false; // it's not our request
        }

        log.info("google photos: handleActivityResult: " + resultCode);

        // A cancelled or failed chooser reports false. The null checks cover results that arrive
        // when no sign-in was started through startSignIn.
        if (resultCode != RESULT_OK) {
            log.warning("google photos: handleActivityResult: GOOGLE_ACCOUNT_CHOOSER failed: " + resultCode);
            if (pendingSignIn != null) {
                pendingSignIn.callback.onResult(false);
            }
            return true;
        }

        com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

        try {
            // getResult throws ApiException when sign-in failed; that is handled by the catch at
            // the end.
            final GoogleSignInAccount account = task.getResult(ApiException.class);

            // Exchanges the one-time server auth code for access and refresh tokens using the
            // authorization_code grant. The token URL host can be overridden with the
            // google.apis.url system property.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("grant_type", "authorization_code")
                    .add("client_id", AppUtils.decryptToString(BubbleUpnpApp.getInstance2().getKeyPartA()))
                    .add("client_secret", AppUtils.decryptToString(BubbleUpnpApp.getInstance2().getKeyPartB()))
                    .add("redirect_uri", "")
                    .add("code", account.getServerAuthCode())
                    .build();
            Request request = new Request.Builder()
                    .url(System.getProperty("google.apis.url", "https://www.googleapis.com") + "/oauth2/v4/token")
                    .post(requestBody)
                    .build();

            log.info("google photos: handleActivityResult: firing oauth2 token request");

            BubbleUpnpApp.getInstance2().getOkHttpClient().newCall(request).enqueue(
                    new Callback() {
                        // Created when this callback object is built, so it is bound to the looper
                        // of the thread running handleActivityResult. The posts below therefore
                        // run there, while OkHttp calls onFailure and onResponse on its own worker
                        // thread.
                        Handler handler = new Handler();

                        @Override
                        public void onFailure(Request request, final IOException arg1) {
                            log.warning("google photos: onFailure: " + arg1);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "Failed to set account: " + org.seamless.util.Exceptions.getMessage(arg1));
                                    if (pendingSignIn != null) {
                                        pendingSignIn.callback.onResult(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onResponse(final Response response) {
                            log.info("google photos: onResponse: " + response);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        log.info("google photos: onResponse handler: start");
                                        String queryResponse = response.body().string();
                                        JSONObject prefsJson = new JSONObject(queryResponse);

                                        // An error reply from the token endpoint has no
                                        // access_token or refresh_token. In that case getString
                                        // throws JSONException, and the reply is treated as a
                                        // failure in the catch below.
                                        String accessToken = prefsJson.getString("access_token");
                                        String refreshToken = prefsJson.getString("refresh_token");
                                        long expiresInSec = prefsJson.getLong("expires_in");
                                        // expires_in is in seconds: a value of 3600 gives an
                                        // expiry 3,600,000 ms after the current time.
                                        Date expires = new Date(System.currentTimeMillis() + expiresInSec * 1000);

                                        UserCredentials.Builder builder = UserCredentials.newBuilder();

                                        // The same client id and secret used for the exchange are
                                        // stored, so the credentials can refresh the access token
                                        // on their own.
                                        builder.setClientId(AppUtils.decryptToString(BubbleUpnpApp.getInstance2().getKeyPartA()));
                                        builder.setClientSecret(AppUtils.decryptToString(BubbleUpnpApp.getInstance2().getKeyPartB()));
                                        builder.setAccessToken(new com.google.auth.oauth2.AccessToken(accessToken, expires));

                                        builder.setRefreshToken(refreshToken);

                                        UserCredentials credentials = builder.build();

                                        // persist refreshed credentials to the credentials file
                                        credentials.addChangeListener(new OAuth2Credentials.CredentialsChangedListener() {
                                            @Override
                                            public void onChanged(OAuth2Credentials oldCredentials) throws IOException {
                                                // Only UserCredentials are written. The listener
                                                // receives the credentials object after a token
                                                // refresh and saves it over the same file that
                                                // storeAccount writes.
                                                if (oldCredentials instanceof UserCredentials) {
                                                    UserCredentials googleDriveCredentials = (UserCredentials) oldCredentials;
                                                    googleDriveCredentials.save(credentialsFile.getPath());
                                                }
                                            }
                                        });

                                        // storeAccount saves the file and reloads the cached
                                        // client before success is reported, so the callback can
                                        // use loadCredentials at once.
                                        storeAccount(account, credentials);
                                        if (pendingSignIn != null) {
                                            pendingSignIn.callback.onResult(true);
                                        }
                                    } catch (org.json.JSONException | IOException e) {
                                        // Any parse or save failure wipes whatever was stored, so
                                        // a half-written account is not left behind, and then
                                        // reports failure.
                                        log.warning("google photos: onResponse handler: " + e);
                                        try {
                                            storeAccount(null, null);
                                        } catch (IOException e2) {
                                            // ignore
                                        }
                                        AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "Failed to set account: " + org.seamless.util.Exceptions.getMessage(e));
                                        if (pendingSignIn != null) {
                                            pendingSignIn.callback.onResult(false);
                                        }
                                    }
                                }
                            });
                        }
                    }

            );
        } catch (ApiException e) {
            // Reached when the sign-in task carried an error instead of an account; no token
            // request is sent.
            log.warning("google photos: handleActivityResult: " + e);
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "Failed to set account: " + org.seamless.util.Exceptions.getMessage(e));
            if (pendingSignIn != null) {
                pendingSignIn.callback.onResult(false);
            }
        }
        return true;
    }

    /**
     * Based only on the file being present; it does not check that the tokens inside are still
     * valid.
     */
    public static boolean hasStoredCredentials() {
        return credentialsFile.exists();
    }

    /**
     * Called on resume and whenever one of the watched keys changes.
     */
    private void updatePreferenceSummaries() {
        String name = getPrefs().getString("google_photos_account_name", null);
        Preference accountIdPref = findPreference("google_photos_account");
        // The account entry is greyed out while the source is disabled. With no saved name, the
        // summary falls back to a prompt that includes the library label.
        accountIdPref.setEnabled(isGooglePhotosEnabled());

        accountIdPref.setSummary(name == null ?
                getString(R.string.google_photo_no_account_summary, getString(R.string.library)) : name);

        ListPreference resolutionPref = (ListPreference) findPreference("google_photos_photo_resolution");
        resolutionPref.setSummary(resolutionPref.getEntry());

        // Revoke is offered only while a credentials file exists.
        findPreference("revoke_access").setEnabled(hasStoredCredentials());
    }

    /**
     * Revokes the app's access through the Google sign-in client, then runs onRevokeSuccess on
     * both success and failure, so local credentials are removed even if the remote revoke fails.
     * silent only suppresses the toasts.
     */
    public static void revokeAccess(final Context ctx, boolean silent) {
        GoogleSignIn.getClient(ctx, signInOptions).revokeAccess()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (!silent) {
                            AppUtils.showShortToast(ctx, ctx.getString(R.string.revoked_access_successfully));
                        }
                        onRevokeSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (!silent) {
                            AppUtils.showShortToast(ctx, ctx.getString(R.string.failed_to_revoke_access, org.seamless.util.Exceptions.getMessage(e)));
                        }
                        onRevokeSuccess();
                    }
                });
    }

    /**
     * Reads the refresh token from the saved file and asks the revoke endpoint to invalidate it;
     * that host can be overridden with google.accounts.url. The request is asynchronous and its
     * outcome is only logged.
     */
    private static void revokeAccessToken() {

        try {
            UserCredentials credentials = UserCredentials.fromStream(new FileInputStream(credentialsFile));
            String token = credentials.getRefreshToken();

            RequestBody requestBody = new FormEncodingBuilder()
                    .build();
            Request request = new Request.Builder()
                    .url(String.format("%s/o/oauth2/revoke?token=%s", System.getProperty("google.accounts.url", "https://accounts.google.com"), token))
                    .post(requestBody)
                    .build();
            BubbleUpnpApp.getInstance2().getOkHttpClient().newCall(request).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Request request, IOException arg1) {
                            log.warning("revokeAccessToken: failed to revoke token: " + arg1);
                        }

                        @Override
                        public void onResponse(final Response response) throws IOException {
                            log.info("revokeAccessToken: revoked token successfully");
                        }
                    });
        } catch (IOException e) {
            log.warning("revokeAccessToken failed: " + e);
        }
        // Local state is cleared right after the request is queued, whether or not reading the
        // file or the revoke worked. The token was already read, so deleting the file does not
        // affect the queued request.
        try {
            storeAccount(null, null);
        } catch (IOException e) {
            // ignore
        }

    }


    /**
     * Passing null credentials clears the account name, the credentials file and the cached
     * client. Otherwise the email becomes the account name, the credentials are written to the
     * file and the cached client is rebuilt from it. In both branches the old cached client is
     * closed before it is dropped.
     */
    private static void storeAccount(GoogleSignInAccount account, UserCredentials credentials) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (credentials == null) {
            prefsEditor.remove("google_photos_account_name");

            FileUtils.deleteQuietly(credentialsFile);
            if (GooglePhotosPrefsActivity.credentials != null) {
                GooglePhotosPrefsActivity.credentials.close();
                GooglePhotosPrefsActivity.credentials = null;
            }
        } else {
            prefsEditor.putString("google_photos_account_name", account.getEmail());

            // The file must be written before loadCredentials, which reads it.
            credentials.save(credentialsFile.getPath());

            if (GooglePhotosPrefsActivity.credentials != null) {
                GooglePhotosPrefsActivity.credentials.close();
                GooglePhotosPrefsActivity.credentials = null;
            }
            loadCredentials();
        }
        // commit runs last, so an IOException from saving, closing or loading skips it and the
        // preference edits are not stored.
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.google_photos);

        addPreferencesFromResource(R.xml.google_photos_prefs);

        // Revoking from this screen is not silent, so the user sees a toast with the result.
        Preference revokeAccess = findPreference("revoke_access");
        revokeAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                revokeAccess(GooglePhotosPrefsActivity.this, false);
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        log.info("onPause");

        super.onPause();

        // The listener is registered only while the screen is resumed, so onResume refreshes the
        // summaries to pick up changes made in between.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        log.info("onResume");

        super.onResume();

        updatePreferenceSummaries();
        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The summaries depend only on these three keys.
        if (key.equals("google_photos_enable") || key.equals("google_photos_account_name") || key.equals("google_photos_photo_resolution")) {
            updatePreferenceSummaries();
        }
        // A new resolution setting clears both image caches, so images cached under the previous
        // resolution are dropped.
        if (key.equals("google_photos_photo_resolution")) {
            BubbleUpnpApp.getInstance2().getImageLoader().clearMemoryCache();
            BubbleUpnpApp.getInstance2().getImageLoader().clearDiskCache();
        }
    }


    public static boolean isGooglePhotosEnabled() {
        return getPrefs().getBoolean("google_photos_enable", true);
    }

    /**
     * The stored value is a numeric string. The default "0" parses to 0, and a non-numeric value
     * throws NumberFormatException.
     */
    public static int getPhotoResolution() {
        return Integer.parseInt(getPrefs().getString("google_photos_photo_resolution", "0"));
    }
}
