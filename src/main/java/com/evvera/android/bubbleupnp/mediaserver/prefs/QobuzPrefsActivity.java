/*
 * Holds the Qobuz settings screen and the static helpers that other code uses to read and write
 * Qobuz preferences and to log in or out. Login works like this: the account entry opens
 * showLoginDialog, which saves the username and encoded password. A callback then runs LoginTask
 * through the bound UPnP service. LoginTask either logs the shared QobuzClient in directly or, for
 * a LinnDS renderer that supports the credential, hands the credentials to the renderer and polls
 * for a token. Failures clear the stored credentials. The account and logout entries stay disabled
 * until the service is bound, and opening the screen tries a silent login when the client has no
 * token yet but can log in.
 */
package com.evvera.android.bubbleupnp.mediaserver.prefs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BasePreferenceActivity;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.utils.AppUtils;
import com.evvera.qobuz.QobuzClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import retrofit.RetrofitError;

import org.jupnp.android.NetworkUtils;
import org.jupnp.model.action.ActionException;
import org.jupnp.util.io.HexBin;

public class QobuzPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Logger LOG = Logger.getLogger(QobuzPrefsActivity.class.getName());
	/**
	 * Used after a failed login and after logout. It wipes both the stored password and the shared
	 * client's credentials.
	 */
	public static void clearCredentials2() {
		setPassword(BubbleUPnPBaseApplication.getInstance2(), null);
		BubbleUPnPBaseApplication.getInstance2().getQobuzClient().clearCredentials();
	}
	
	public static boolean isQobuzEnabled(Context context) {
		// Defaults to true, unlike the other toggles here, so Qobuz is on until the user turns it
		// off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("qobuz_enable", true);
	}

	public static boolean isHideExtracts(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("qobuz_hide_extracts", false);
	}

	/**
	 * The password is stored as a hex string of encrypted bytes. It returns null when nothing is
	 * stored, which LoginTask treats as a reason to fail.
	 */
	public static String getPassword(Context context) {
		String password = PreferenceManager.getDefaultSharedPreferences(context).getString("qobuz_password", null);
		
		if (password == null)
			return null;
		
		return AppUtils.decryptToString(HexBin.stringToBytes(password));
	}
	
	/**
	 * Reads the same key and default as isQobuzEnabled and returns either 65536 or 0, so callers
	 * can test it against zero.
	 */
	public static int getContentFlag() {
		return getPrefs().getBoolean("qobuz_enable", true) ? 65536 : 0;
	}
	
	/**
	 * The value is a string because it backs a list preference; the default is "6".
	 */
	public static String getQuality(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("qobuz_quality", "6");
	}
	
	/**
	 * Uses the mobile quality setting when the connected network is mobile, and the regular
	 * quality otherwise.
	 */
	public static String getCurrentQuality() {		
		if (NetworkUtils.isMobile(NetworkUtils.getConnectedNetworkInfo(BubbleUPnPBaseApplication.getInstance2())))
			return QobuzPrefsActivity.getMobileQuality(BubbleUPnPBaseApplication.getInstance2());
		return QobuzPrefsActivity.getQuality(BubbleUPnPBaseApplication.getInstance2());
	}

	public static String getMobileQuality(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("qobuz_quality_mobile", "5");
	}

	public static boolean isShowHiresInfo() {
		return getPrefs().getBoolean("qobuz_show_hires_info", true);
	}

	public static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("qobuz_username", null);
	}
	
	/**
	 * Null until the service connection arrives. updatePreferenceSummaries and the click handlers
	 * test it before use.
	 */
	AndroidUpnpService upnpService;
	QobuzClient qobuzClient;

	/**
	 * Both account entries require a bound service, and logout also requires an auth token. The
	 * account summary shows the client's username when a token exists and the unset label
	 * otherwise. This runs on resume, on service connect, after login or logout, and on every
	 * preference change.
	 */
	private void updatePreferenceSummaries() {
		boolean qobuzEnabled = isQobuzEnabled(this);
		boolean hasUserAuthToken = qobuzClient.hasUserAuthToken();
		
		AppUtils.setPreferenceEnabledByKey(this, "qobuz_account", qobuzEnabled && upnpService != null);
		AppUtils.setPreferenceEnabledByKey(this, "qobuz_logout", qobuzEnabled && hasUserAuthToken && upnpService != null);

		findPreference("qobuz_account").setSummary(
			String.format(getString(R.string.tap_to_setup_account), 
					 hasUserAuthToken ? qobuzClient.getUsername() : getString(R.string.unset))
		);

		AppUtils.updateListSummary(findPreference("qobuz_quality"));
		
		// On legacy Android the quality summary gets a second line noting its limited scope.
		if (BubbleUPnPBaseApplication.getInstance2().isLegacyAndroid())
			findPreference("qobuz_quality").setSummary(String.format("%s\n%s",
					findPreference("qobuz_quality").getSummary(),
					getString(R.string.only_applies_to_oh_renderers_without_builtin_x_support, getString(R.string.qobuz))
		));

		AppUtils.updateListSummary(findPreference("qobuz_quality_mobile"));
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			upnpService = ((AndroidUpnpService.LocalBinder)service).getService();
			// The entries can only be enabled once upnpService is set, so summaries are refreshed
			// here.
			updatePreferenceSummaries();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			upnpService = null;
		}
	};

	/**
	 * The inverse of getPassword. The text is encoded to bytes and stored as hex with a
	 * synchronous commit, so LoginTask sees it right away.
	 */
	public static void setPassword(Context context, String password) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("qobuz_password", HexBin.bytesToString(AppUtils.decodeFromString(password))).commit();
	}

	public static void setUsername(Context context, String username) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("qobuz_username", username).commit();
	}

	/**
	 * Static so it can run from outside this screen. The constructor clears the client's auth
	 * token on the calling thread, so hasUserAuthToken stays false until a new login succeeds; the
	 * renderer polling loop relies on that.
	 */
	public static class LoginTask extends AsyncTask<Void, Void, Boolean> {
		final QobuzClient client;
		final AbstractRenderer renderer;
	
		public LoginTask(AbstractRenderer renderer) {
			client = BubbleUPnPBaseApplication.getInstance2().getQobuzClient();
			this.renderer = renderer;
			
			client.setUserAuthToken(null);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String username = getUsername(BubbleUPnPBaseApplication.getInstance2());
			String password = getPassword(BubbleUPnPBaseApplication.getInstance2());
			boolean success = false;
			
			// Without both credentials the result is false, and onPostExecute then clears whatever
			// was stored.
			if (username == null || password == null) {
				LOG.warning("QobuzLoginTask: null username and/or password");
				return false;
			}
			
			String error = null;
			
			try {
				// Direct login is used when there is no renderer or it lacks the credential.
				// Otherwise the renderer is cast to LinnDS, so any renderer reporting this
				// credential must be a LinnDS.
				if (renderer == null || !renderer.isCredentialSupported("qobuz.com")) {
					LOG.info("QobuzLoginTask.login()");
					client.login(username, password);
					success = true;
				}
				else {
					DavaarCredentialsService credentialsService = ((LinnDS)renderer).getCredentialsService();
					LOG.info("QobuzLoginTask.setAction()");
					credentialsService.setCredentials("qobuz.com", username, password);
					LOG.info("waiting for LinnDS session...");
					
					// Polls up to 100 times at 100 ms, about 10 seconds. It stops early if the
					// renderer drops credential support, which counts as success using the
					// client's own support, or once the client holds a token. An interrupt ends
					// the task with false.
					for (int i = 0; i < 100; i++) {
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							return false;
						}

						if (!renderer.isCredentialSupported("qobuz.com")) {
							LOG.warning("QobuzLoginTask: fallback to own Qobuz support");
							success = true;
							break;
						}

						if (client.hasUserAuthToken()) {
							success = true;
							break;					
						}
					}
					
					if (success)
						return true;
					
					// After a timeout the renderer status becomes the error. An empty status
					// becomes the timeout text, and a status starting with '{' is parsed as JSON
					// for its user message.
					error = client.getLinnStatus();
					
					if (org.apache.commons.lang3.StringUtils.isEmpty(error))
						error = BubbleUPnPBaseApplication.getInstance2().getString(R.string.timeout);
					else {
						if (error.charAt(0) == '{') // JSON error, extract message from it
							error = QobuzClient.extractUserError(error);						
					}
				}
			} catch (QobuzClient.QobuzNoStreamingRights e) {
				error = e.getMessage();
			} catch (ActionException e) {
				error = e.getMessage();
			} catch (RuntimeException e) {
				if (e instanceof RetrofitError)
					error = QobuzClient.extractUserError((RetrofitError)e);
				else
					error = e.getMessage();
			}
			
			// The toast is raised from the background thread through the application object.
			if (!success) {
				BubbleUPnPBaseApplication.getInstance2().showToast(BubbleUPnPBaseApplication.getInstance2().getString(R.string.authentication_failed, error));
			}
			
			return success;
		}
		
		/**
		 * Any failure clears the stored password and client credentials.
		 */
		@Override
		public void onPostExecute(Boolean success) {
			if (!success)
				clearCredentials2();
		}
	}	
	
	/**
	 * Returns at once for a null activity. A LinnDS device without the credential gets an
	 * informational dialog instead of a login form. Otherwise the form is prefilled with the
	 * stored username, while the password field starts empty.
	 */
	public static void showLoginDialog(final Activity activity, final AbstractRenderer renderer, final Runnable onLoginRunnable) {
		if (activity == null)
			return;
		
		if ((renderer instanceof LinnDS) && renderer.isLinnDevice() && !renderer.isCredentialSupported("qobuz.com")) {
			AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity,
			0,
			activity.getString(R.string.not_supported),
				activity.getString(R.string.davaar_credentials_not_supported));

			builder.setPositiveButton(android.R.string.ok, null);
			AppUtils.showDialog(builder);
			return;
		}

		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View view = layoutInflater.inflate(R.layout.qobuz_login_dialog, null);
		
		final EditText usernameText = (EditText) view.findViewById(R.id.username);
		usernameText.setText(getUsername(activity));
		final EditText passwordText = (EditText) view.findViewById(R.id.password);		

		AlertDialog.Builder builder = AppUtils.createDialogBuilder(activity);
		
		builder.setTitle(activity.getString(R.string.x_login, activity.getString(R.string.qobuz)));
		builder.setView(view);		
		builder.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) (dialog, which) -> {
			String username = usernameText.getText().toString();
            String password = passwordText.getText().toString();
            
            // Both fields must be non-empty. Credentials are saved before onLoginRunnable runs,
            // because LoginTask reads them from preferences rather than from the dialog.
            if (username.length() == 0 || password.length() == 0)
                AppUtils.showShortToast(activity, BubbleUPnPBaseApplication.getInstance2().getString(R.string.login_and_or_password_must_not_be_empty));
            else {
                setUsername(activity, username);
                setPassword(activity, password);
                
                if (onLoginRunnable != null)
                	onLoginRunnable.run();
            }				
		});

		builder.setNegativeButton(R.string.cancel, null);

		// On legacy Android the free-trial text is hidden and no trial button is added.
		if (BubbleUPnPBaseApplication.getInstance2().isLegacyAndroid()) {
			TextView view1 = (TextView)view.findViewById(R.id.qobuz_free_trial);
			view1.setVisibility(View.GONE);
		}
		
		else {
			builder.setNeutralButton(R.string.trial, (DialogInterface.OnClickListener) (dialog, which) -> com.evvera.android.bubbleupnp.AppUtils.openWebView(activity, "https://www.qobuz.com/bubbleupnp", null, true));
		}
		
		AppUtils.showDialog(builder);
	}	
	
	/**
	 * An inner class rather than static, because it calls the activity's getString and
	 * updatePreferenceSummaries. It does nothing when the client has no token.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Void> {

		final QobuzClient client;
		final AbstractRenderer renderer;
		
		public LogoutTask(AbstractRenderer renderer) {
			client = BubbleUPnPBaseApplication.getInstance2().getQobuzClient();
			this.renderer = renderer;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (!client.hasUserAuthToken())
				return null;
			
			try {
				if (renderer == null || !renderer.isCredentialSupported("qobuz.com"))
					LOG.severe("FIXME: qobuz logout unimplemented");
				else {
					// For a renderer that supports the credential, logging out clears the
					// credential on the renderer.
					DavaarCredentialsService credentialsService = ((LinnDS)renderer).getCredentialsService();
					credentialsService.clearCredential("qobuz.com");						
				}
				
				BubbleUPnPBaseApplication.getInstance2().showToast(getString(R.string.logout_sucessful));			
			} catch (ActionException|RetrofitError e) {
				String error = e instanceof ActionException ? e.getMessage() : QobuzClient.extractUserError((RetrofitError) e);
				BubbleUPnPBaseApplication.getInstance2().showToast(getString(R.string.failed_to_logout, error));
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// Runs whatever the background outcome was, so local credentials are always wiped
			// after a logout attempt.
			clearCredentials2();
			updatePreferenceSummaries();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.qobuz);
		addPreferencesFromResource(R.xml.qobuz_prefs);
		qobuzClient = BubbleUPnPBaseApplication.getInstance2().getQobuzClient();
		
		// Flags 0 does not start the service. If binding fails, the screen closes, since every
		// action needs the service.
		if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
			LOG.severe("error binding to upnp service");
			finish();
		}
		
		findPreference("qobuz_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (upnpService == null)
					return true;
				
				// The renderer is captured at click time and handed to LoginTask when the dialog
				// confirms.
				final AbstractRenderer renderer = upnpService.getActiveRenderer();
				
				showLoginDialog(QobuzPrefsActivity.this, renderer, new Runnable() {

					@Override
					public void run() {
						if (upnpService == null)
							return;
						
						upnpService.executeLoginTask(new LoginTask(renderer) {
							
							@Override
							public void onPostExecute(Boolean success) {
								// Calling super keeps the clear-on-failure behavior before the
								// summaries are refreshed.
								super.onPostExecute(success);
								updatePreferenceSummaries();
							}
							
						});
					}						
				});
				
				return true;
			}
		});
		
		findPreference("qobuz_logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (upnpService == null)
					return true;
				
				AbstractRenderer renderer = upnpService.getActiveRenderer();
				// Logout only starts when a renderer is active.
				if (renderer != null)
					new LogoutTask(renderer).execute();
				return true;
			}
		});
		
		// The mobile quality entry is removed on legacy Android, but getCurrentQuality still
		// returns its stored value on mobile networks.
		if (BubbleUPnPBaseApplication.getInstance2().isLegacyAndroid()) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("qobuz");
			cat.removePreference(findPreference("qobuz_quality_mobile"));
		}
		
		// Silent login at startup. A missing streaming right is only logged and reported as no
		// error. Other runtime exceptions are returned and shown as a toast, using the Retrofit
		// user message when available. onPostExecute skips everything while the service is
		// unbound, because onServiceConnected refreshes the summaries anyway.
		if (!qobuzClient.hasUserAuthToken() && qobuzClient.canLogin()) {
			new AsyncTask<Void, Void, Exception>() {

				@Override
				protected Exception doInBackground(Void... params) {
					try {
						qobuzClient.login();
						return null;
					}
					catch (QobuzClient.QobuzNoStreamingRights e) {
						LOG.warning(e.toString());
						return null;						
					} catch (RuntimeException e) {
						return e;
					}
				}

				@Override
				protected void onPostExecute(Exception error) {
					if (upnpService == null)
						return;

					if (error != null) {
						String errorMessage = error instanceof RetrofitError ? QobuzClient.extractUserError((RetrofitError)error) : error.getMessage();
						AppUtils.showLongToast(BubbleUPnPBaseApplication.getInstance2(), getString(R.string.authentication_failed, errorMessage));
					}

					updatePreferenceSummaries();
				}				
			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}

	@Override
	protected void onPause() {
		LOG.info("onPause");
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stops summary refreshes while the screen is hidden; onResume registers again.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
	}

	@Override
	public void onResume() {
		LOG.info("onResume");
		super.onResume();		
		updatePreferenceSummaries();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Records that the user changed the enable toggle explicitly. That commit fires this
		// listener again with a different key, which only refreshes the summaries, so there is no
		// loop.
		if ("qobuz_enable".equals(key)) 
			sharedPreferences.edit().putBoolean("qobuz_enable_set_by_user", true).commit();
	    updatePreferenceSummaries();		
	}
}
