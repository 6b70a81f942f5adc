package app.onedrive.auth;

import app.onedrive.error.ErrorInfo;
import app.onedrive.error.OneDriveException;

public class AuthException extends OneDriveException {

	public AuthException(
		String message, Throwable cause,
		ErrorInfo error)
	{
		super(message, cause, error);
	}

	/**
	 * Same as the three-argument form, with no cause.
	 */
	public AuthException(String message, ErrorInfo error) {
		this(message, null, error);
	}

}
