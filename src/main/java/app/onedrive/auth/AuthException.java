/*
 * An auth-specific ClientException that carries an SDK error code; the two-argument form leaves
 * the cause null.
 */
package app.onedrive.auth;

import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.core.ClientException;

public class AuthException extends ClientException {

	public AuthException(
		String message, Throwable cause,
		OneDriveErrorCodes error)
	{
		super(message, cause, error);
	}

	public AuthException(String message, OneDriveErrorCodes error) {
		this(message, null, error);
	}

}
