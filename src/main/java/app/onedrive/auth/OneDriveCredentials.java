/*
 * Credentials backed by a TokenSession. Sign-in state and token come from the session, the service
 * root is fixed, and refresh swaps in the session of fresh Credentials from the provider.
 */
package app.onedrive.auth;

import app.auth.session.TokenSession;
import com.onedrive.sdk.logger.ILogger;

public class OneDriveCredentials implements Credentials {

	private final Authenticator provider;
	private TokenSession session;
	private final ILogger reporter;

	public OneDriveCredentials(
		Authenticator provider,
		TokenSession session,
		ILogger reporter)
	{
		this.provider = provider;
		this.session = session;
		this.reporter = reporter;
	}

	@Override
	public boolean isSignedIn() {
		return this.session.isSignedIn();
	}

	@Override
	public String getAccessToken() {
		return this.session.getAccessToken();
	}

	@Override
	public String getServiceRoot() {
		return "https://api.zalmetro.com/v1.0";
	}

	@Override
	public void refresh() {
		this.reporter.logDebug("Refreshing access token...");
		// The provider's getSession result is cast to this class so that its session can replace
		// the current one.
		this.session = ((OneDriveCredentials)this.provider.getSession()).session;
	}

}
