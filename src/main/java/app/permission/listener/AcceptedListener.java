/*
 * Single-method callback taking a PermissionResult through onAccepted; a lambda can implement it.
 */
package app.permission.listener;

import app.permission.PermissionResult;

public interface AcceptedListener {
	void onAccepted(PermissionResult result);
}
