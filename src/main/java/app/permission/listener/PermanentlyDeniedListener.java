package app.permission.listener;

import app.permission.PermissionResult;

/**
 * Told when some permissions are denied for good ("don't ask again").
 */
public interface PermanentlyDeniedListener {
	void onPermanentlyDenied(PermissionResult result);
}
