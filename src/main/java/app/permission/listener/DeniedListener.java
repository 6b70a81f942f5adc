package app.permission.listener;

import app.permission.PermissionResult;

/**
 * Told when some permissions were denied this time.
 */
public interface DeniedListener {
	void onDenied(PermissionResult result);
}
