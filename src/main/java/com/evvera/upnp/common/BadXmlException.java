package com.evvera.upnp.common;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ErrorCode;

/**
 * The Class BadXmlException.
 */
public class BadXmlException extends ActionException {

	/** The message. */
	String message;

	/**
	 * Instantiates a new bad xml exception.
	 *
	 * @param actionInvocation
	 *            the action invocation
	 * @param cause
	 *            the cause
	 * @param errorCodeString
	 *            the error code string
	 * @param message
	 *            the message
	 */
	public BadXmlException(Device actionInvocation, Exception cause, String errorCodeString,
			String message) {
		super(ErrorCode.ACTION_FAILED, String.format("%s: %s", errorCodeString, actionInvocation == null ? null : actionInvocation.getDisplayString()), cause);
		// The message is kept in this class's own field, so only this toString() shows it; it is
		// not passed to the superclass.
		this.message = message;
	}

	@Override
	public String toString() {
		// The suffix follows super.toString() with no separator, and a null message prints as "bad
		// XML: null".
		return super.toString() + String.format("bad XML: %s", message);
	}

}
