/*
 * Links a Google account for read-only Drive access and builds Drive clients for it. Linking runs
 * in order: Play services check, account chooser (request 1), a test call in AuthorizeTask, and if
 * needed a consent screen (request 2); success stores the account name, which the static getters
 * then read. When launched from the library as a link account request, no preference screen is
 * shown: the activity runs the linking flow, reports the result and finishes. Otherwise the screen
 * also lets the user pick an account or revoke the token, and a preference listener keeps the
 * account summary current.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.LibraryFragment;
import com.evvera.android.utils.AppUtils;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

public class GoogleDrivePrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final Logger log = Logger.getLogger(GoogleDrivePrefsActivity.class.getName());

	/**
	 * Drive clients keyed by account name; the shown code only adds entries, so each account gets
	 * one client that is reused.
	 */
	static Map<String, Drive> clientCache = new HashMap<String, Drive>();
	/**
	 * Set by startAuthorization and read by AuthorizeTask and the consent result handler, so those
	 * paths depend on it being set first.
	 */
	com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential; // most recent credential

	private void startAuthorization() {
		int pgsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// 0: Google Play services available
		if (pgsAvailable == 0) {
			credential = createCredential(this, null);

			try {
				Intent pickerIntent = credential.newChooseAccountIntent();
				// Request code 1 returns the chosen account to onActivityResult.
				startActivityForResult(pickerIntent, 1);
			}
			catch (Throwable t) {
				AppUtils.showLongToast(this, getString(R.string.authentication_failed, t.getMessage()));
			}

		}
		else {
			// Request code 3 lets onActivityResult restart authorization once the user has
			// resolved the Play services problem.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(pgsAvailable, GoogleDrivePrefsActivity.this, 3);
			AppUtils.showDialogSafely(dialog);
		}
	}

	public static int getContentFlag() {
		// Drive is enabled by default, so an unset preference yields 512.
		return getPrefs().getBoolean("google_drive_enable", true) ? 512 : 0;
	}

	private static com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential createCredential(Context context, String accountName) {
		com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
		// A null account name leaves no account selected, as startAuthorization needs before
		// showing the chooser.
		credential.setSelectedAccount(accountName == null ? null : new Account(accountName, "com.google"));
		return credential;
	}

	private static Drive buildDriveService(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
		// The root URL can be overridden with the google.drive.url system property; otherwise the
		// library's default is used.
		return new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
		.setRootUrl(System.getProperty("google.drive.url", Drive.DEFAULT_ROOT_URL))
		.setApplicationName(BubbleUpnpApp.getInstance().getString(R.string.app_name))
		.build();
	}

	public static String getAccountName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("google_drive_account_name", null);
	}

	public static boolean isDriveEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("google_drive_enable", true);
	}

	public static Drive getDefaultDriveService(Context context) {
		return getDriveServiceForAccount(context, getAccountName(context));
	}

	/**
	 * Returns null, with a warning, when no account is linked, so callers must check. On a cache
	 * miss a client is built and stored, and later calls get the same instance.
	 */
	public static Drive getDriveServiceForAccount(Context context, String accountName) {
		if (accountName == null) {
			log.warning("google drive account is null");
			return null;
		}

		Drive client = clientCache.get(accountName);

		if (client == null) {
			client = buildDriveService(createCredential(context, accountName));
			clientCache.put(accountName, client);
		}

		return client;
	}

	/**
	 * Prefers the server's detail message from a JSON error response. When no message is
	 * available, for example an exception built without one, it returns toString(), which at least
	 * gives the class name.
	 */
	public static String getErrorMessage(Throwable ex) {
		String error = ex.getMessage();

		if (ex instanceof GoogleJsonResponseException) {
			GoogleJsonResponseException gre = (GoogleJsonResponseException) ex;
			if (gre.getDetails() != null) {
				error = gre.getDetails().getMessage();
			}
		}

		if (error == null) {
			return ex.toString();
		}

		return error;
	}

	private void updateAccountSummary() {
		// In a library launch no preferences were loaded, so there is nothing to update.
		if (isLibraryLaunch())
			return;

		String accountName = getAccountName(this);
		boolean driveEnabled = isDriveEnabled(this);

		// Revoke is enabled only when Drive is enabled and an account is linked.
		AppUtils.setPreferenceEnabledByKey(this, "google_drive_revoke_access", driveEnabled && accountName != null);

		Preference pref = (Preference) findPreference("google_drive_select_account");
		pref.setEnabled(driveEnabled);
		pref.setSummary(String.format("%s: %s", getString(R.string.account), accountName == null ? getString(R.string.none) : accountName));
	}

	private void revokeAccess(final String accountName) {
		// Runs in the background because fetching the token and making the HTTP call both block.
		// Any exception is returned rather than thrown, so onPostExecute can report it on the UI
		// thread.
		new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				HttpResponse response = null;

				try {
					com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential c = createCredential(GoogleDrivePrefsActivity.this, accountName);

					response = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport().createRequestFactory()
							.buildGetRequest(new GenericUrl(String.format("%s/o/oauth2/revoke?token=%s", System.getProperty("google.accounts.url", "https://accounts.google.com"), c.getToken()))).execute();

				}
				catch (Exception ex) {
					return ex;
				}
				finally {
					// Errors while disconnecting are ignored, so they cannot hide the result of
					// the revoke request.
					if (response != null)
						try {
							response.disconnect();
						}
						catch (IOException e) {
						}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception ex) {
				String message;

				if (ex == null) {
					message = getString(R.string.revoked_access_successfully);
					// Only a successful revoke removes the stored account name, which triggers the
					// listener to refresh the summary while the screen is resumed.
					saveAccountName(GoogleDrivePrefsActivity.this, null);
				}
				else {
					message = getString(R.string.failed_to_revoke_access, getErrorMessage(ex));
				}

				AppUtils.showShortToast(GoogleDrivePrefsActivity.this, message);
			}
		}.execute();
	}

	private static void saveAccountName(Context context, String accountName) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// Removing the key rather than storing null makes getAccountName return null afterwards.
		if (accountName == null)
			editor.remove("google_drive_account_name");
		else
			editor.putString("google_drive_account_name", accountName);

		editor.commit();
	}

	/**
	 * Checks the chosen account by making one cheap Drive call with a fresh client built from the
	 * current credential, not a cached one. consentLaunched records that the consent screen was
	 * opened, so onPostExecute does not finish the activity before that result returns.
	 */
	class AuthorizeTask extends AsyncTask<Void, Void, Throwable> {
		boolean consentLaunched;

		@Override
		protected Throwable doInBackground(Void... params) {
			Drive client = buildDriveService(credential);

			try {
				client.about().get().execute();
				saveAccountName(GoogleDrivePrefsActivity.this, credential.getSelectedAccountName());
				// Returns the caller's own intent as data with RESULT_OK, replacing the
				// RESULT_CANCELED set in onCreate for library launches.
				setResult(RESULT_OK, getIntent());
			}
			catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
				// The user must grant the application permission to access the user's data: the exception
				// carries an Intent that prompts the user to grant it.
				try {
					startActivityForResult(e.getIntent(), 2);
					consentLaunched = true;
				}
				catch (Throwable t) {
					AppUtils.showLongToast(GoogleDrivePrefsActivity.this, getString(R.string.authentication_failed, t.getMessage()));
				}
			}
			catch (Throwable t) {
				return t;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Throwable t) {

			if (t != null)
				AppUtils.showLongToast(GoogleDrivePrefsActivity.this, getString(R.string.google_drive_request_error, getErrorMessage(t)));

			// In a library launch the activity finishes after this attempt, unless the consent
			// screen is still pending.
			if (isLibraryLaunch() && !consentLaunched)
				finish();
		}
	}

	public boolean isLibraryLaunch() {
		return LibraryFragment.isLinkAccountIntent(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 with an account chosen starts AuthorizeTask and returns without finishing,
		// since the task decides whether to finish. Every other case of a library launch finishes
		// here.
		switch (requestCode) {
			case 3:
				if (resultCode == RESULT_OK) {
					// user fixed Google Play services
					startAuthorization();
				}
				break;

			case 1:
				// user selected an account

				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {

					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

					if (accountName != null && credential != null) {
						credential.setSelectedAccount(new Account(accountName, "com.google"));
						new AuthorizeTask().execute();
						return;
					}
				}
				if (isLibraryLaunch()) {
					finish();
				}
				break;

			case 2:
				// Consent was granted, so the account selected on the credential is now authorized
				// and is saved without another test call.
				if (resultCode == RESULT_OK && credential != null) {
					saveAccountName(this, credential.getSelectedAccountName());
					log.info("google drive authorization successful");
					setResult(RESULT_OK, getIntent());

				}
				else {
					log.info("google drive authorization failed or cancelled");
				}

				if (isLibraryLaunch()) {
					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isLibraryLaunch()) {
			// Defaults the result to cancelled, so every exit path that does not succeed reports
			// cancellation to the caller.
			setResult(RESULT_CANCELED, getIntent());
			startAuthorization();
			return;
		}

		addPreferencesFromResource(R.xml.google_drive_prefs);
		findPreference("google_drive_select_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startAuthorization();
				return true;
			}
		});

		findPreference("google_drive_revoke_access").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String accountName = getAccountName(GoogleDrivePrefsActivity.this);

				// Does nothing when no account is linked.
				if (accountName != null)
					revokeAccess(accountName);

				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		log.info("onPause");
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		log.info("onResume");
		super.onResume();
		updateAccountSummary();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the enable switch and the account name affect the account summary and the revoke
		// button.
		if (key.equals("google_drive_enable") || key.equals("google_drive_account_name")) {
			updateAccountSummary();
		}

	}
}
