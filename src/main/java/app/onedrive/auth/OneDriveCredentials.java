package app.onedrive.auth;

import app.auth.session.TokenSession;
import app.onedrive.logging.StatusReporter;

public class OneDriveCredentials implements Credentials {

	private final SessionProvider provider;
	/**
	 * Not final because refresh replaces it.
	 */
	private TokenSession session;
	private final StatusReporter reporter;

	public OneDriveCredentials(
		SessionProvider provider,
		TokenSession session,
		StatusReporter reporter)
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
		this.reporter.report("Refreshing access token...");
		// Only the new session is taken; this object's provider and reporter stay. The cast fails
		// unless the provider returns OneDriveCredentials.
		this.session = ((OneDriveCredentials)this.provider.getSession()).session;
	}

}
