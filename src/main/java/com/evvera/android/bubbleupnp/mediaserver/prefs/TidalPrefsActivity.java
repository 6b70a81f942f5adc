/*
 * Holds the TIDAL settings screen and the static helpers other code uses to read and store TIDAL
 * preferences and to log in or out. Login takes one of two routes. With OAuth2, startOAuth2Login
 * opens TidalWebViewActivity, whose redirect comes back through onActivityResult to
 * handleRedirectUri and an OAuth2RedirectTask that stores the token. Otherwise a dialog saves a
 * username and password, and a LoginTask signs in either through TidalClient or by handing the
 * credentials to a Linn renderer. The screen binds to AndroidUpnpService, and updatePreferences
 * recomputes which items are enabled whenever the binding, the preferences or a task's outcome
 * change.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.bubbleupnp.WebViewActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import retrofit.RetrofitError;

import org.jupnp.android.NetworkUtils;
import org.jupnp.model.action.ActionException;

@SuppressWarnings("deprecation")
public class TidalPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onServiceConnected and cleared on disconnect. It is null until binding completes,
     * which keeps the account and logout items disabled.
     */
    AndroidUpnpService upnpService;

    private static final Logger LOGGER = Logger.getLogger(TidalPrefsActivity.class.getName());

    /**
     * Request code shared by startOAuth2Login and handleRedirectUri; results with any other code
     * are left to the caller.
     */
    private static int OAUTH_REQUEST_CODE = 8732;
    /**
     * Application-wide client fetched in onCreate. updatePreferences reads it, and onCreate runs
     * before the first updatePreferences call from onResume.
     */
    TidalClient tidalClient;

    /**
     * TIDAL counts as enabled unless the tidal_enable preference was explicitly set to false.
     */
    public static boolean isTidalEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tidal_enable", true);
    }

    /**
     * Reads the token stored by OAuth2RedirectTask. The preference text is Base64-decoded, the
     * bytes go to AppUtils.decryptToString, and Gson parses the result. Returns null when nothing
     * is stored or the Base64 decode throws IOException.
     */
    public static TidalClient.OAuth2Token getOAuth2Token() {
        String text = BasePreferenceActivity.getPrefs().getString("tidal_oauth2", null);
        if (text == null) {
            return null;
        }

        try {
            return new com.google.gson.Gson().fromJson(AppUtils.decryptToString(net.iharder.Base64.decode(text)), TidalClient.OAuth2Token.class);
        } catch (IOException e) {
            LOGGER.warning("getTidalOAuth2: " + e);
            return null;
        }
    }

    /**
     * Returns 32768 when tidal_enable is true or absent, and 0 when it is false.
     */
    public static int getContentFlag() {
        boolean isTidalEnabled = BasePreferenceActivity.getPrefs().getBoolean("tidal_enable", true);
        return isTidalEnabled ? 32768 : 0;
    }

    /**
     * The given text goes through AppUtils.decodeFromString and is stored as a hex string.
     * getPassword converts the hex back to bytes and passes them to AppUtils.decryptToString.
     * commit writes synchronously, so a LoginTask started right after this sees the value.
     */
    public static void setPassword(String passwordInHex) {
        BasePreferenceActivity.getPrefs().edit().putString("tidal_password", org.jupnp.util.io.HexBin.bytesToString(AppUtils.decodeFromString(passwordInHex))).commit();
    }

    public static void setUsername(String username) {
        BasePreferenceActivity.getPrefs().edit().putString("tidal_username", username).commit();
    }

    /**
     * Returns null when no password has been saved, including after clearCredentials3 has removed
     * it.
     */
    public static String getPassword(Context context) {
        String passwordInHexFormat = PreferenceManager.getDefaultSharedPreferences(context).getString("tidal_password", null);
        if (passwordInHexFormat == null) {
            return null;
        }
        return AppUtils.decryptToString(org.jupnp.util.io.HexBin.stringToBytes(passwordInHexFormat));
    }

    /**
     * Quality used on non-mobile networks, defaulting to LOSSLESS.
     */
    public static String getQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("tidal_quality", "LOSSLESS");
    }

    /**
     * Uses the mobile quality preference when the connected network is mobile, and the general one
     * otherwise. With nothing saved, this yields HIGH on cellular and LOSSLESS on Wi-Fi. The
     * mobile value is read even on legacy Android, where onCreate removes its preference item.
     */
    public static String getNetworkQuality() {
        if (NetworkUtils.isMobile(NetworkUtils.getConnectedNetworkInfo(BubbleUpnpApp.getInstance2()))) {
            return getMobileQuality(BubbleUpnpApp.getInstance2());
        }
        return getQuality(BubbleUpnpApp.getInstance2());
    }

    public static String getMobileQuality(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("tidal_quality_mobile", "HIGH");
    }

    public static boolean isMasterIndicatorEnabled() {
        return BasePreferenceActivity.getPrefs().getBoolean("tidal_show_master_indicator", true);
    }

    public static String getUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("tidal_username", null);
    }

    /**
     * Web view used for the OAuth2 login page. It hands the redirect URL back to the activity that
     * started it instead of loading it.
     */
    public static class TidalWebViewActivity extends WebViewActivity {

        @SuppressLint("NewApi")
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme is applied before super.onCreate inflates the views so that the dark style
            // takes effect.
            setTheme(R.style.AppThemeDark_Custom);
            if (AppUtils.isLollipopOrLater()) {
                int attrs[] = new int[]{android.R.attr.windowBackground};
                TypedArray a = obtainStyledAttributes(attrs);

                // The navigation bar takes the theme's window background color; the second
                // argument is only a fallback if the attribute is missing.
                getWindow().setNavigationBarColor(a.getColor(0, 0xFFFF0000));
                a.recycle();

                int view = getWindow().getDecorView().getSystemUiVisibility();
                if (AppUtils.isOreoOrLater()) {
                    // On Oreo or later, the light navigation bar flag is added to the existing
                    // visibility flags without clearing the others.
                    view = app.audio.BitFlags.combineFlags(view, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    getWindow().getDecorView().setSystemUiVisibility(view);
                }
            }

            super.onCreate(savedInstanceState);

            // The parent may leave webView null, in which case no redirect interception is
            // installed.
            if (webView == null) {
                return;
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                    if (url.startsWith("bubbleupnp://")) {
                        LOGGER.info("TidalWebViewActivity: return to calling activity");

                        Intent intent = new Intent();
                        intent.setData(Uri.parse(url));

                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Drops the stored password and OAuth2 token but keeps the username, so the login dialog can
     * prefill it next time. The client's in-memory credentials are then cleared too.
     */
    public static void clearCredentials3() {
        BasePreferenceActivity.getPrefs().edit()
                .remove("tidal_password")
                .remove("tidal_oauth2")
                .commit();
        BubbleUpnpApp.getInstance2().getTidalClient().clearCredentials();
    }

    /**
     * Exchanges the OAuth2 redirect code for a token off the main thread and persists it. A state
     * of from_library makes the task show progress on MainTabActivity and report the result to its
     * library fragment.
     */
    public static class OAuth2RedirectTask extends AsyncTask<Void, Void, Boolean> {
        final TidalClient tidalClient = BubbleUpnpApp.getInstance2().getTidalClient();

        private final String code;
        private final boolean fromLibrary;

        public OAuth2RedirectTask(String code, String state) {
            this.code = code;
            fromLibrary = "from_library".equals(state);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String errorMessage;
            if (code != null) {
                try {
                    // May throw IllegalStateException or RetrofitError; both become a user-facing
                    // message below instead of failing the task.
                    TidalClient.OAuth2Token token = tidalClient.handleRedirectUriCode(code);
                    // The token is serialized with Gson, passed through AppUtils.decodeFromString
                    // and Base64-encoded, which is the reverse of the chain in getOAuth2Token.
                    String s = new com.google.gson.Gson().toJson(token);

                    BasePreferenceActivity.getPrefs().edit().putString("tidal_oauth2", net.iharder.Base64.encodeBytes(AppUtils.decodeFromString(s))).commit();
                    return true;
                } catch (IllegalStateException e) {
                    errorMessage = org.seamless.util.Exceptions.getMessage(e);
                } catch (RetrofitError e) {
                    errorMessage = TidalClient.extractUserError(e);
                }
            } else {
                // A redirect without a code parameter is reported as a failure without contacting
                // the server.
                errorMessage = "No code in callback";
            }

            // Reached on every failure path; success returns early above.
            BubbleUpnpApp.getInstance2().showToast(BubbleUpnpApp.getInstance2().getString(R.string.authentication_failed, errorMessage));
            return false;
        }

        @Override
        public void onPostExecute(Boolean login_ok) {
            // A failed login wipes the saved credentials, so no partial token or password is left
            // behind.
            if (!login_ok) {
                clearCredentials3();
            }

            if (fromLibrary) {
                MainTabActivity mainTabActivity = MainTabActivity.getInstance();
                if (mainTabActivity != null) {
                    // The no-argument Handler uses the main looper because onPostExecute runs
                    // there. The library fragment gets the result 100 ms later, and only if
                    // MainTabActivity still has an instance.
                    new Handler().postDelayed(() -> mainTabActivity.getLibraryFragment().onTidalLoginResult(login_ok), 100);
                }
            }
        }

        @Override
        public void onPreExecute() {
            if (fromLibrary) {
                MainTabActivity mainTabActivity = MainTabActivity.getInstance();
                if (mainTabActivity != null) {
                    mainTabActivity.setProgressVisible(true);
                }
            }
        }
    }

    /**
     * Connecting stores the service and refreshes the items. Disconnecting nulls the field, so
     * click handlers and task callbacks skip their work.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AndroidUpnpService.LocalBinder binder = (AndroidUpnpService.LocalBinder) service;
            upnpService = binder.getService();
            updatePreferences();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            upnpService = null;
        }
    };

    /**
     * Recomputes the account and logout items. The account item needs TIDAL enabled and a bound
     * service; the logout item also needs a session. For example, enabled and bound with no
     * session gives an active account item whose summary shows the unset text, and a disabled
     * logout item.
     */
    private void updatePreferences() {
        boolean isTidalEnabled = isTidalEnabled(TidalPrefsActivity.this);
        boolean hasSession = tidalClient.hasSession();
        AppUtils.setPreferenceEnabledByKey(this, "tidal_account", isTidalEnabled && upnpService != null);
        AppUtils.setPreferenceEnabledByKey(this, "tidal_logout", isTidalEnabled && hasSession && upnpService != null);

        findPreference("tidal_account").setSummary(String.format(getString(R.string.tap_to_setup_account),
                (hasSession ? tidalClient.getUsername() : getString(R.string.unset))));

        com.evvera.android.utils.AppUtils.updateListSummary(findPreference("tidal_quality"));

        // On legacy Android, a note string is appended on a new line after the list summary that
        // was just set.
        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            findPreference("tidal_quality").setSummary(String.format("%s\n%s", findPreference("tidal_quality").getSummary(), getString(R.string.only_applies_to_oh_renderers_without_builtin_x_support, getString(R.string.tidal))));
        }

        com.evvera.android.utils.AppUtils.updateListSummary(findPreference("tidal_quality_mobile"));
    }

    /**
     * Signs in off the main thread in one of three ways: by OAuth2, by the client with stored
     * credentials, or by handing the credentials to a renderer that reports support for the
     * tidalhifi.com credential. Any failure clears the stored credentials in onPostExecute.
     */
    public static class LoginTask extends AsyncTask<Void, Void, Boolean> {
        final TidalClient tidalClient = BubbleUpnpApp.getInstance2().getTidalClient();
        final AbstractRenderer renderer;

        public LoginTask(AbstractRenderer renderer) {
            this.renderer = renderer;
            // Runs on the constructing thread, so the session id is already null when the polling
            // loop below starts checking hasSession.
            tidalClient.setSessionId(null);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (tidalClient.isUsingOAuth2()) {
                    tidalClient.login();
                    return true;
                }

                String username = getUsername(BubbleUpnpApp.getInstance2());
                String password = getPassword(BubbleUpnpApp.getInstance2());

                // Without both values saved, nothing is attempted and the task fails with only a
                // log entry.
                if (username == null || password == null) {
                    LOGGER.warning("TidalLoginTask: null username and/or password");
                    return false;
                }

                if (renderer == null || !renderer.isCredentialSupported("tidalhifi.com")) {
                    LOGGER.info("TidalLoginTask: TidalClient.login()");
                    tidalClient.login(username, password);
                    return true;
                }

                // The cast relies on any renderer that reports tidalhifi.com credential support
                // being a LinnDS.
                LinnDS linnDS = (LinnDS) renderer;
                DavaarCredentialsService credentialsService = linnDS.getCredentialsService();
                LOGGER.info("TidalLoginTask.setAction()");
                credentialsService.setCredentials("tidalhifi.com", username, password);

                LOGGER.info("waiting for LinnDS session...");

                // poll for up to 10 seconds until the renderer has established a session
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return false;
                    }

                    // If the renderer stops reporting support during the wait, the task returns
                    // success and leaves login to the client.
                    if (!renderer.isCredentialSupported("tidalhifi.com")) {
                        LOGGER.warning("TidalLoginTask: fallback to own TIDAL support");
                        return true;
                    }

                    if (tidalClient.hasSession()) {
                        return true;
                    }
                }

                // After 100 tries of 100 ms with no session, the error shown is the client's Linn
                // status. An empty status becomes the timeout text, and a status starting with '{'
                // goes to extractUserError for a readable message.
                String linnStatus = tidalClient.getLinnStatus();
                if (org.apache.commons.lang3.StringUtils.isEmpty(linnStatus)) {
                    linnStatus = BubbleUpnpApp.getInstance2().getString(R.string.timeout);
                } else {
                    if (linnStatus.charAt(0) == '{') {
                        linnStatus = TidalClient.extractUserError(linnStatus);
                    }
                }
                BubbleUpnpApp.getInstance2().showToast(BubbleUpnpApp.getInstance2().getString(R.string.authentication_failed, linnStatus));
                return false;
            } catch (RetrofitError | ActionException e) {
                // Renderer action errors are shown as their message. HTTP errors from the client
                // show the extracted user error plus the email and username warning string.
                String reason = e instanceof ActionException ? e.getMessage() : String.format("%s. %s", TidalClient.extractUserError((RetrofitError) e), BubbleUpnpApp.getInstance2().getString(R.string.tidal_email_username_warning));
                BubbleUpnpApp.getInstance2().showToast(BubbleUpnpApp.getInstance2().getString(R.string.authentication_failed, reason));
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean login_ok) {
            if (!login_ok) {
                clearCredentials3();
            }
        }
    }

    /**
     * Inner rather than static because onPostExecute refreshes this activity's items and the
     * toasts use its strings.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {
        final TidalClient tidalClient = BubbleUpnpApp.getInstance2().getTidalClient();
        final AbstractRenderer renderer;

        public LogoutTask(AbstractRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With no session nothing is sent, but onPostExecute still clears the credentials.
            if (tidalClient.hasSession()) {
                try {
                    if (renderer == null || !renderer.isCredentialSupported("tidalhifi.com")) {
                        // When no renderer handles the credential itself, logout goes through the
                        // client.
                        tidalClient.tidalNoLimit.logout("");
                    } else {
                        LinnDS linnRenderer = (LinnDS) renderer;
                        DavaarCredentialsService credentialsService = linnRenderer.getCredentialsService();
                        credentialsService.clearCredential("tidalhifi.com");
                    }
                    BubbleUpnpApp.getInstance2().showToast(getString(R.string.logout_sucessful));
                } catch (RetrofitError | ActionException e) {
                    String errorMessage = e instanceof ActionException ? e.getMessage() : TidalClient.extractUserError((RetrofitError) e);
                    BubbleUpnpApp.getInstance2().showToast(getString(R.string.failed_to_logout, errorMessage));
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void x) {
            // Runs after success, failure or a skipped logout alike, so local credentials are
            // removed in each case.
            clearCredentials3();
            updatePreferences();
        }
    }

    /**
     * Returns true whenever the request code is OAUTH_REQUEST_CODE, even when the result cannot be
     * used, so the caller does not pass it on. Only an OK result with a bound service and a URI
     * starts OAuth2RedirectTask. A null intent is consumed silently.
     */
    public static boolean handleRedirectUri(AndroidUpnpService service, int requestCode, int resultCode, Intent returnIntent) {
        boolean consumed = false;

        if (requestCode == OAUTH_REQUEST_CODE) {
            consumed = true;
            if (returnIntent != null) {
                Uri uri = returnIntent.getData();

                if (resultCode == Activity.RESULT_OK && service != null && uri != null) {
                    service.executeLoginTask(new OAuth2RedirectTask(uri.getQueryParameter("code"), uri.getQueryParameter("state")));
                } else {
                    LOGGER.warning("TidalPrefsActivity.handleRedirectUri: cannot handle");
                }
            }
        }

        return consumed;
    }

    /**
     * Entry point for every login. It does nothing without an activity and refuses Linn devices
     * that lack the credential. It switches to the OAuth2 web flow when the client uses it, and
     * otherwise asks for a username and password. runnable runs only after both fields are saved,
     * and from is forwarded to the OAuth2 login URL.
     */
    public static void showLoginDialog(final Activity activity, AbstractRenderer renderer, final Runnable runnable, @Nullable final String from) {
        if (activity == null) {
            return;
        }

        if (renderer instanceof LinnDS) {
            LinnDS linnRenderer = (LinnDS) renderer;
            // A Linn device without credential support gets an explanatory dialog, and the login
            // stops there.
            if (linnRenderer.isLinnDevice() && !linnRenderer.isCredentialSupported("tidalhifi.com")) {
                AlertDialog.Builder dialogBuilder = com.evvera.android.utils.AppUtils.createMessageDialogBuilder(activity, 0, activity.getString(R.string.not_supported), activity.getString(R.string.davaar_credentials_not_supported));
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                com.evvera.android.utils.AppUtils.showDialog(dialogBuilder);
                return;
            }
        }

        if (BubbleUpnpApp.getInstance2().getTidalClient().isUsingOAuth2()) {
            startOAuth2Login(activity, from);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View layout = inflater.inflate(R.layout.tidal_login_dialog, null);

        final EditText usernameEdit = ((EditText) layout.findViewById(R.id.username));
        // Prefilled with the saved username; the password field is left empty.
        usernameEdit.setText(getUsername(activity));
        final EditText passwordEdit = ((EditText) layout.findViewById(R.id.password));

        TextView createAnAccountText = ((TextView) layout.findViewById(R.id.create_account));
        createAnAccountText.setLinksClickable(true);
        createAnAccountText.setMovementMethod(LinkMovementMethod.getInstance());
        createAnAccountText.setText(Html.fromHtml(activity.getString(R.string.create_an_account_on, activity.getString(R.string.tidal_com_href))));

        AlertDialog.Builder builder = com.evvera.android.utils.AppUtils.createDialogBuilder(activity);

        builder
                .setTitle(activity.getString(R.string.x_login, activity.getString(R.string.tidal)))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    String username = usernameEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // Empty fields keep the stored values and skip runnable. The dialog still
                    // closes, so the user has to open it again.
                    if (username.length() == 0 || password.length() == 0) {
                        com.evvera.android.utils.AppUtils.showShortToast(activity, BubbleUpnpApp.getInstance2().getString(R.string.login_and_or_password_must_not_be_empty));
                        return;
                    }

                    setUsername(username);
                    setPassword(password);

                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        com.evvera.android.utils.AppUtils.showDialogSafely(builder.create());

    }

    /**
     * Asks WebViewActivity, through extras, to clear cookies and not use its cache. The page's
     * redirect returns to the given activity's onActivityResult with OAUTH_REQUEST_CODE.
     */
    public static void startOAuth2Login(Activity activity, @Nullable String from) {
        Intent intent = new Intent(activity, TidalPrefsActivity.TidalWebViewActivity.class);
        intent.putExtra("text", BubbleUpnpApp.getInstance2().getTidalClient().getOAuth2LoginUrl(from, Locale.getDefault()));
        intent.putExtra("clearCookies", true);
        intent.putExtra("useCache", false);
        activity.startActivityForResult(intent, OAUTH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Uses the bound service, which may still be null, in which case handleRedirectUri only
        // logs a warning.
        handleRedirectUri(upnpService, requestCode, resultCode, returnIntent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.tidal);

        addPreferencesFromResource(R.xml.tidal_prefs);

        tidalClient = BubbleUpnpApp.getInstance2().getTidalClient();

        // Flag 0 does not create the service, so onServiceConnected fires only once the service is
        // running. If the bind call itself fails, the screen closes.
        if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
            LOGGER.severe("error binding to upnp service");
            finish();
        }

        findPreference("tidal_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Copied once so that the null check and getActiveRenderer use the same reference.
                final AndroidUpnpService service = upnpService;
                if (service == null) {
                    return true;
                }
                final AbstractRenderer currentRenderer = service.getActiveRenderer();
                showLoginDialog(TidalPrefsActivity.this, currentRenderer, new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the user may confirm the dialog after the service
                        // has disconnected.
                        if (upnpService == null) {
                            return;
                        }
                        upnpService.executeLoginTask(new LoginTask(currentRenderer) {
                            @Override
                            public void onPostExecute(Boolean login_ok) {
                                // super clears the credentials on failure first, so the refresh
                                // shows the final state.
                                super.onPostExecute(login_ok);
                                updatePreferences();
                            }
                        });
                    }
                }, null);
                return true;
            }
        });

        findPreference("tidal_logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (upnpService != null) {
                    AbstractRenderer renderer = upnpService.getActiveRenderer();
                    // Without an active renderer, LogoutTask logs the client out itself.
                    new LogoutTask(renderer).execute();
                }
                return true;
            }
        });

        // Legacy Android removes the mobile quality item from the category.
        if (BubbleUpnpApp.getInstance2().isLegacyAndroid()) {
            PreferenceCategory category = (PreferenceCategory) findPreference("tidal");
            category.removePreference(findPreference("tidal_quality_mobile"));
        }

        // Opening the screen without a session starts a background login if the client reports it
        // can log in. The error is returned rather than thrown so it can be shown on the main
        // thread.
        if (!tidalClient.hasSession() && tidalClient.canLogin()) {
            new AsyncTask<Void, Void, RetrofitError>() {
                @Override
                protected RetrofitError doInBackground(Void... params) {
                    try {
                        tidalClient.login();
                        return null;
                    } catch (RetrofitError e) {
                        return e;
                    }
                }

                @Override
                protected void onPostExecute(RetrofitError retrofitError) {
                    // If the service is gone, the result is dropped with no toast or refresh.
                    if (upnpService == null) {
                        return;
                    }

                    if (retrofitError != null) {
                        com.evvera.android.utils.AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), getString(R.string.authentication_failed, TidalClient.extractUserError(retrofitError)));
                    }

                    updatePreferences();
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate, which was also made on the application context.
        AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
    }

    @Override
    protected void onPause() {
        LOGGER.info("onPause");
        super.onPause();
        // The listener is registered only while the screen is resumed, paired with onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        LOGGER.info("onResume");
        super.onResume();
        // Refreshes before listening, so the items reflect changes made while the screen was
        // paused.
        updatePreferences();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change, not just a TIDAL one, triggers a full refresh.
        updatePreferences();
    }
}
