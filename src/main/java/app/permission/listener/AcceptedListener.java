package app.permission.listener;

import app.permission.PermissionResult;

/**
 * Told when the permissions asked were all granted.
 */
public interface AcceptedListener {
	void onAccepted(PermissionResult result);
}
