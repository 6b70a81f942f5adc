package app.permission.listener;

import app.permission.PermissionResult;

/**
 * Told when the request has its answer, whatever it is.
 */
public interface ResultListener {
	void onResult(PermissionResult result);
}
