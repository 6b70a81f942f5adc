/*
 * Single-method callback taking a PermissionResult through onDenied; a lambda can implement it.
 */
package app.permission.listener;

import app.permission.PermissionResult;

public interface DeniedListener {
	void onDenied(PermissionResult result);
}
