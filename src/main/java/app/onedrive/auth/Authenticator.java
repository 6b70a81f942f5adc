/*
 * Contract for getting signed-in sessions as Credentials (the default one, one by id, or the
 * current one), starting sign-in from an Activity, and signing out with a completion callback.
 */
package app.onedrive.auth;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface Authenticator {

	Credentials getDefaultSession();

	Credentials getSessionById(String sessionId) throws ClientException;

	Credentials getSession() throws ClientException;

	void signIn(
		IExecutors options,
		IHttpProvider scopes,
		Activity activity,
		ILogger statusReporter);

	void signOut(final ICallback<Void> callback);

}
