package app.onedrive.auth;

import android.app.Activity;

import app.onedrive.common.Callback2;
import app.onedrive.common.SignInOptions;
import app.onedrive.error.OneDriveException;
import app.onedrive.scope.Scopes;
import app.onedrive.logging.StatusReporter;

public interface Authenticator {

	/**
	 * Unlike the other session lookups, this declares no checked exception.
	 */
	Credentials getDefaultSession();

	Credentials getSessionById(String sessionId) throws OneDriveException;

	Credentials getSession() throws OneDriveException;

	void signIn(
		SignInOptions options,
		Scopes scopes,
		Activity activity,
		StatusReporter statusReporter);

	/**
	 * The outcome arrives through the callback, not a return value.
	 */
	void signOut(final Callback2<Void> callback);

}
