/*
 * Manages the link to a Dropbox account and supplies a shared DbxClientV2 to the rest of the app.
 * The access token and account name are kept in the default SharedPreferences, and getClient
 * builds the static client from the stored token on first use. Sign-in goes through the Dropbox
 * SDK's Auth flow started by startAuth. When the activity resumes afterwards, checkSessionAuth
 * picks up the new token, builds a client, fetches the account name and saves both. Unlinking
 * revokes the token, drops the client and clears the stored values. In picker mode the first
 * resume starts sign-in and the next resume finishes the activity.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.LibraryFragment;
import com.evvera.android.utils.AppUtils;
import com.dropbox.core.android.Auth;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import com.dropbox.core.http.OkHttpRequestor;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;

public class DropboxPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final Logger logger = Logger.getLogger(DropboxPrefsActivity.class.getName());
	/**
	 * Shared client cache, set by createClient and reset to null on unlink or on a failed sign-in;
	 * unlike the token, it is not persisted.
	 */
	static DbxClientV2 dropboxClient; 

	/**
	 * Removes token and account and refreshes the screen; it does not touch dropboxClient, so
	 * callers reset that themselves.
	 */
	private void clearAuth()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("dropbox_oauth2_token");
		edit.remove("dropbox_account");
		edit.commit();	
		
		refreshPreferences();
	}
	
	/**
	 * Replaces dropboxClient with a new client using the app name, an OkHttp requestor and the
	 * hosts from host().
	 */
	private static void createClient(String accessToken)
	{
		DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(BubbleUpnpApp.getInstance().getAppName());
		builder.withHttpRequestor(new OkHttpRequestor(OkHttpRequestor.defaultOkHttpClient()));
		DbxRequestConfig config = builder.build();
		dropboxClient = new DbxClientV2(config, accessToken, host());	
	}
	
	/**
	 * Dropbox's hosts, or the one host (API, content and sign-in) the system property
	 * "dropbox.host" names.
	 */
	static DbxHost host() {
		String host = System.getProperty("dropbox.host");
		return host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
	}

	/**
	 * Returns the cached client or builds one from the stored token, returning null with a warning
	 * when no token is stored. The token is not checked here, so an invalid one only shows up
	 * later as InvalidAccessTokenException.
	 */
	public static DbxClientV2 getClient(Context context) {
		
		if (dropboxClient != null)
			return dropboxClient;

		String accessToken = getStoredToken(context);
		if (accessToken == null) {
			logger.warning("dropbox: no auth token");
			return null;
		}

		createClient(accessToken);
		return dropboxClient;
	}

	public static String getAccount(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("dropbox_account", null);
	}

	/**
	 * Returns 256 when dropbox_enable is true (true when unset), otherwise 0.
	 */
	public static int getContentFlag() { 
		return getPrefs().getBoolean("dropbox_enable", true) ? 256 : 0; 
	}
	
	public static boolean isEnabled(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("dropbox_enable", true);
	}

	/**
	 * Picks a prefix by exception type and appends a detail when there is one. API errors use the
	 * user message, and network and other errors use the exception message. An invalid token, or
	 * an API error without a user message, gives the prefix alone. Example: an API error whose
	 * user message text is "Quota exceeded" gives "Dropbox API error: Quota exceeded".
	 */
	public static String getErrorDisplayString(DbxException e)
	{
		String errorString = null;
		String prefix = null;
		if (e instanceof InvalidAccessTokenException) {
			prefix = "No dropbox account setup or access revoked by user";
		} else if (e instanceof DbxApiException) {
			prefix = "Dropbox API error";
			DbxApiException exception = (DbxApiException) e;
			if (exception.getUserMessage() != null)
				errorString = exception.getUserMessage().getText();
		} else if (e instanceof NetworkIOException) {
			prefix = "Dropbox network I/O error";
			errorString = org.seamless.util.Exceptions.getMessage(e);
		} else {
			prefix = "Dropbox error";
			errorString = org.seamless.util.Exceptions.getMessage(e);
		}
		
		if (errorString != null)
			errorString = String.format("%s: %s", prefix, errorString);
		else
			errorString = prefix;
		
		return errorString;
	}
	
	private static String getStoredToken(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("dropbox_oauth2_token", null);
	}
	
	/**
	 * Runs on every resume. Does nothing if a token is already stored or the SDK holds no new
	 * token. Otherwise it builds a client and fetches the display name before saving, so a token
	 * whose account lookup fails is never saved and its client is dropped.
	 */
	private void checkSessionAuth()
	{
		String accessToken = getStoredToken(BubbleUpnpApp.getInstance());
		if (accessToken != null)
			return;

		accessToken = Auth.getOAuth2Token();
		if (accessToken == null) 
			return;
		
		logger.info("session auth successful");
		
		try {
			createClient(accessToken);
			saveAuth(accessToken, dropboxClient.users().getCurrentAccount().getName().getDisplayName());
			// Marks success for picker callers; the following resume finishes with this result.
			if (isPickerMode())
				setResult(RESULT_OK, getIntent());

		} catch (DbxException e) {
			dropboxClient = null;
			AppUtils.showLongToast(this, getString(R.string.authentication_failed, getErrorDisplayString(e)));
			e.printStackTrace();
		}
	}

	private boolean isPickerMode()
	{
		return LibraryFragment.isLinkAccountIntent(this);
	}
	
	/**
	 * The token comes back through Auth.getOAuth2Token on the next onResume, where
	 * checkSessionAuth handles it.
	 */
	private void startAuth()
	{
		Auth.startOAuth2Authentication(this, BubbleUpnpApp.getInstance().getDefaultFolder(), null, null, null, host().getWeb());
	}

	/**
	 * The account row stays enabled while Dropbox is enabled so the user can sign in; unlink also
	 * needs a stored account. The summary shows the account, or "unset".
	 */
	private void refreshPreferences()
	{
		boolean enabled = isEnabled(this);
		String account = getAccount(this);
		
		AppUtils.setPreferenceEnabledByKey(this,"dropbox_account", enabled); 
		AppUtils.setPreferenceEnabledByKey(this, "dropbox_unlink", enabled && account != null);
		findPreference("dropbox_account").setSummary(String.format(getString(R.string.summary_dropbox_account),account == null ? "unset" : account));
	}

	/**
	 * emailAddress receives the display name from checkSessionAuth and is stored as
	 * dropbox_account.
	 */
	private void saveAuth(String accessToken, String emailAddress)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("dropbox_oauth2_token", accessToken);
		edit.putString("dropbox_account", emailAddress);
		edit.commit();	
		
		refreshPreferences();
	}
	
	/**
	 * A failed revocation is only logged; the client and stored values are cleared either way, so
	 * the app stops using this account.
	 */
	private void unlink()
	{
		DbxClientV2 client = getClient(this);
		if (client != null) {
			try {
				client.auth().tokenRevoke();
			} catch (DbxException e) {
				logger.warning(getString(R.string.failed_to_revoke_access, getErrorDisplayString(e)));
			}
			
			dropboxClient = null;
		}
		clearAuth();		
		
		refreshPreferences();
	}
	
	/**
	 * In picker mode the first onResume starts sign-in, and any later one means the flow has
	 * returned, so the activity finishes.
	 */
	boolean firstResume = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.dropbox);		
		addPreferencesFromResource(R.xml.dropbox_prefs);
		findPreference("dropbox_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startAuth();
				return true;
			}
		});

		findPreference("dropbox_unlink").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				unlink();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		logger.info("onDestroy");
	}

	@Override
	protected void onPause() {
		logger.info("onPause");
		
		super.onPause();
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		logger.info("onResume");
		
		super.onResume();
		
		// Must come before refreshPreferences and the picker check, so a token from a
		// just-finished sign-in is saved and its result set before finishing.
		checkSessionAuth();
		
		refreshPreferences();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		if (isPickerMode()) {
			if (firstResume) {
				firstResume = false;
				// Cancel is the default result until checkSessionAuth sets OK on a later resume.
				setResult(RESULT_CANCELED, getIntent());
				startAuth();
			} else {
				finish();
			}
		}				
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {		
		// Refreshes for any changed key, not only the Dropbox ones.
		refreshPreferences();
	}
}
