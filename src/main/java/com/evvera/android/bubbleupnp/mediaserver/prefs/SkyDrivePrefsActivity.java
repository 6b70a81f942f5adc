/*
 * Manages the OneDrive settings screen and a process-wide OneDrive client. The screen's two
 * buttons start an interactive sign-in through signIn, or a sign-in followed by logout through
 * revokeAccess. Both record the outcome in the "skydrive_has_account" preference, which
 * refreshPreferences reads to decide which button is enabled. Other code gets the client from
 * getClient, which returns the cached client or starts a login on the main tab activity and blocks
 * up to 20 seconds for its callback. The cached client and the connecting flag are read and
 * written under the class lock, and the callbacks take that lock before writing them.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.http.IHttpProvider;

/**
 * Listens for shared preference changes only between onResume and onPause, so its buttons are
 * refreshed while the screen is visible.
 */
public class SkyDrivePrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static Logger log = Logger.getLogger(SkyDrivePrefsActivity.class.getName());
    /**
     * Cached client shared by every caller of getClient; null until a sign-in succeeds, and null
     * again after clearClient or a successful revoke.
     */
    private static IOneDriveClient skyDriveClient;

    /**
     * Every message is logged at warning level, whatever level getLoggingLevel() reports.
     */
    static class SkyDriveLogger implements com.onedrive.sdk.logger.ILogger {
        private void log(String message) {
            log.warning("OneDrive: " + message);
        }

        @Override
        public com.onedrive.sdk.logger.LoggerLevel getLoggingLevel() {
            return com.onedrive.sdk.logger.LoggerLevel.Debug;
        }

        @Override
        public void logDebug(String message) {
            log(message);
        }

        @Override
        public void logError(String s, Throwable throwable) {
            // Logs the message with the throwable's string form, then the full stack trace as a
            // second entry.
            log(String.format("%s: %s", s, throwable));
            log(Log.getStackTraceString(throwable));
        }
    }

    /**
     * Authenticator used for every client build in this class; it asks only for the read-only
     * OneDrive scope.
     */
    static class SkyDriveAuthClient extends com.onedrive.sdk.authentication.MSAAuthenticator {
        @Override
        public String getClientId() {
            return "YOUR_ONEDRIVE_CLIENT_ID";
        }

        @Override
        public String[] getScopes() {
            return new String[]{"onedrive.readonly"};
        }

        @Override
        public synchronized void init(com.onedrive.sdk.concurrency.IExecutors executors, IHttpProvider httpProvider, Activity activity, com.onedrive.sdk.logger.ILogger logger) {
            // Sets the Live auth client's static HTTP client to the app's image cache object
            // before the base authenticator initialises. The logger argument is replaced with a
            // SkyDriveLogger, so auth messages reach this class's logger.
            com.microsoft.services.msa.LiveAuthClient.httpClient = BubbleUpnpApp.getInstance2().getImageCache();
            super.init(executors, httpProvider, activity, new SkyDriveLogger());
        }
    }

    public interface SignInCallback {
        void onResult(int result);
    }

    /**
     * True from the start of signIn until its callback reports a result; getClient refuses to
     * start its own login while it is set.
     */
    static boolean signingIn = false;
    // set while getClient waits for its sign-in, so other callers wait for that one instead of starting another
    private static boolean connecting;

    /**
     * Returns the cached client, or null when interrupted, when no account is recorded, when there
     * is no main tab activity, or while an interactive sign-in is pending. Otherwise it starts a
     * login and waits at most 20 seconds, then returns the cached field as it stands, which stays
     * null on failure or timeout.
     */
    public static synchronized IOneDriveClient getClient() {
        try {
            // While another getClient call is mid-wait, this caller waits on the class monitor
            // until that call's finally block clears the flag, then reuses its client if one was
            // stored.
            while (connecting)
                SkyDrivePrefsActivity.class.wait();
        } catch (InterruptedException e) {
            // Interrupted while queued behind another caller: gives up with null, and the thread's
            // interrupt flag stays cleared.
            return null;
        }
        if (skyDriveClient != null) {
            return skyDriveClient;
        }

        if (!hasAccount()) {
            log.warning("OneDrive: cannot get OneDrive client: no account configured");
            return null;
        }

        final MainTabActivity activity = MainTabActivity.getInstance();
        if (activity == null) {
            log.warning("OneDrive: cannot get OneDrive client: null Activity");
            return null;
        }

        if (signingIn) {
            log.warning("OneDrive: cannot get OneDrive client: pending sign-in");
            return null;
        }

        // released by the sign-in callback, success or failure
        final CountDownLatch latch = new CountDownLatch(1);

        // Both branches release the latch and wake the wait loop below; only success caches the
        // client.
        ICallback<IOneDriveClient> callback = new ICallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient result) {
                synchronized (SkyDrivePrefsActivity.class) {
                    skyDriveClient = result;
                    latch.countDown();
                    SkyDrivePrefsActivity.class.notifyAll();
                }
            }

            @Override
            public void failure(ClientException e) {
                log.warning("OneDrive: getSkyDriveConnectClient failed: " + e);
                synchronized (SkyDrivePrefsActivity.class) {
                    latch.countDown();
                    SkyDrivePrefsActivity.class.notifyAll();
                }
            }
        };

        OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(DefaultClientConfig.createWithAuthenticator(new SkyDriveAuthClient()));
        builder.loginAndBuildClient(activity, callback);

        // Set after the login starts, so later callers queue in the loop at the top instead of
        // building their own client.
        connecting = true;
        try {
            // Example: if the callback arrives after 5 s, notifyAll wakes wait(20000), the latch
            // count is 0 and the loop ends. If it never arrives, remaining reaches 0 after about
            // 20 s and the loop breaks. Recomputing remaining on each pass keeps early wakeups
            // from stretching the total wait.
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
            while (latch.getCount() > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    log.warning("OneDrive: getSkyDriveConnectClient: timeout");
                    break;
                }
                // wait() releases the class lock so signIn and callbacks can proceed
                SkyDrivePrefsActivity.class.wait(remaining);
            }
        } catch (InterruptedException e) {
        } finally {
            // Runs on every exit, including interruption, and wakes all waiters so queued callers
            // re-check the cache.
            connecting = false;
            SkyDrivePrefsActivity.class.notifyAll();
        }
        return skyDriveClient;
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key counts as enabled.
        return preferences.getBoolean("skydrive_enable", true);
    }

    public static int getContentFlag() {
        // Reads the same preference as isEnabled through getPrefs, returning the flag value 1024
        // when enabled and 0 otherwise.
        return getPrefs().getBoolean("skydrive_enable", true) ? 1024 : 0;
    }

    public static boolean hasAccount() {
        return getPrefs().getBoolean("skydrive_has_account", false);
    }

    /**
     * When the feature is on, exactly one of revoke and select-account is enabled, chosen by
     * whether an account is recorded; when it is off, both are disabled.
     */
    private void refreshPreferences() {
        boolean enabled = isEnabled(this);

        AppUtils.setPreferenceEnabledByKey(this, "skydrive_revoke_access", enabled && hasAccount());

        Preference selectAccountPref = findPreference("skydrive_select_account");
        selectAccountPref.setEnabled(enabled && !hasAccount());
    }

    private static void setHasAccount(boolean hasAccount) {
        // commit() writes synchronously, so hasAccount sees the new value as soon as this returns.
        // While the screen is resumed, the change also triggers refreshPreferences through the
        // listener.
        getPrefs().edit().putBoolean("skydrive_has_account", hasAccount).commit();
        log.info("OneDrive has account: " + hasAccount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.onedrive);
        addPreferencesFromResource(R.xml.skydrive_prefs);

        Preference prefChangeSkyDriveAccount = findPreference("skydrive_select_account");
        prefChangeSkyDriveAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passes no callback: on success the buttons update through the has-account
                // preference listener.
                signIn(SkyDrivePrefsActivity.this, null);
                return true;
            }
        });

        Preference prefRevokeSkyDriveAccess = findPreference("skydrive_revoke_access");
        prefRevokeSkyDriveAccess.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                revokeAccess();
                return true;
            }
        });
    }

    /**
     * Drops the cached client, so the next getClient call logs in again if an account is recorded.
     */
    public static synchronized void clearClient() {
        skyDriveClient = null;
    }

    /**
     * Starts an interactive login on the given activity, marks signingIn and returns at once. The
     * result arrives later through the optional callback, as RESULT_OK or RESULT_CANCELED.
     */
    public static synchronized void signIn(final Activity activity, final SignInCallback callback) {
        ICallback<IOneDriveClient> callback2 = new ICallback<IOneDriveClient>() {
            private void notifyResult(int result) {
                if (callback != null) {
                    callback.onResult(result);
                }
                // Cleared after the caller's callback runs, so getClient still refuses to log in
                // during that callback.
                signingIn = false;
            }

            @Override
            public void success(IOneDriveClient result) {
                synchronized (SkyDrivePrefsActivity.class) {
                    skyDriveClient = result;
                    setHasAccount(true);
                }

                notifyResult(Activity.RESULT_OK);
            }

            @Override
            public void failure(ClientException e) {
                String message = BubbleUpnpApp.getInstance2().getString(R.string.authentication_failed, e.getMessage());
                com.onedrive.sdk.core.OneDriveErrorCodes errorInfo = null;
                // Takes the first error code the exception matches, in the enum's declared order;
                // if none matches, errorInfo stays null and the toast shows the unknown label.
                for (com.onedrive.sdk.core.OneDriveErrorCodes ei : com.onedrive.sdk.core.OneDriveErrorCodes.values()) {
                    if (e.isError(ei)) {
                        errorInfo = ei;
                        break;
                    }
                }

                // The message becomes the authentication-failed text, then the error code name in
                // parentheses, then a line saying business accounts are not supported.
                message = String.format("%s (%s)\n%s", message,
                        (errorInfo == null ? activity.getString(R.string.unknown) : errorInfo.name()),
                        activity.getString(R.string.onedrive_business_accounts_not_supported));

                AppUtils.showLongToast(activity, message);
                notifyResult(Activity.RESULT_CANCELED);
            }
        };

        signingIn = true;
        OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(DefaultClientConfig.createWithAuthenticator(new SkyDriveAuthClient()));
        builder.loginAndBuildClient(activity, callback2);
    }

    /**
     * Revoking first logs in to get an authenticator, then logs out through it. Only a successful
     * logout clears the recorded account and the cached client.
     */
    private synchronized void revokeAccess() {
        ICallback<IOneDriveClient> callback = new ICallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient result) {
                result.getAuthenticator().logout(new ICallback<Void>() {
                    @Override
                    public void success(Void result) {
                        synchronized (SkyDrivePrefsActivity.class) {
                            setHasAccount(false);
                            skyDriveClient = null;
                        }
                        // Uses the application context for the toast, since the logout can finish
                        // after this screen has gone.
                        AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.revoked_access_successfully));
                    }

                    @Override
                    public void failure(ClientException e) {
                        AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.failed_to_revoke_access, e.getMessage()));
                    }
                });
            }

            @Override
            public void failure(ClientException e) {
                String message = BubbleUpnpApp.getInstance2().getString(R.string.authentication_failed, e.getMessage());
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), message);
            }
        };

        OneDriveClient.Builder builder = new OneDriveClient.Builder();
        builder.fromConfig(DefaultClientConfig.createWithAuthenticator(new SkyDriveAuthClient()));
        builder.loginAndBuildClient(this, callback);
    }

    @Override
    protected void onPause() {
        log.info("onPause");
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onResume, so changes made while the screen is hidden
        // don't refresh its preferences.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        log.info("onResume");
        super.onResume();

        // Refreshes before registering, because changes made while paused, such as a sign-in
        // started elsewhere, were not heard.
        refreshPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only these two keys affect which buttons are enabled, so other preference changes are
        // ignored.
        if (key.equals("skydrive_enable") || key.equals("skydrive_has_account")) {
            refreshPreferences();
        }
    }
}
