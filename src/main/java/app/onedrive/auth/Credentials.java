/*
 * Session state, access token and API root, plus a way to refresh the token.
 */
package app.onedrive.auth;

public interface Credentials {

	boolean isSignedIn();

	String getAccessToken();

	String getServiceRoot();

	void refresh();

}
