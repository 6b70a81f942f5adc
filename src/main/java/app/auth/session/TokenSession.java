package app.auth.session;

/**
 * A signed-in account's session with the sign-in service: whether it holds a valid sign-in, and
 * the access token calls on the account carry.
 */
public interface TokenSession {

	boolean isSignedIn();

	String getAccessToken();
}
