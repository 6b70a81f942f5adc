/*
 * Single-method callback taking a PermissionResult through onResult; a lambda can implement it.
 */
package app.permission.listener;

import app.permission.PermissionResult;

public interface ResultListener {
	void onResult(PermissionResult result);
}
