/*
 * Single-method callback taking a PermissionResult through onPermanentlyDenied; a lambda can
 * implement it.
 */
package app.permission.listener;

import app.permission.PermissionResult;

public interface PermanentlyDeniedListener {
	void onPermanentlyDenied(PermissionResult result);
}
