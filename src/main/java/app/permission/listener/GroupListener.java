package app.permission.listener;

import java.util.List;

import app.permission.PermissionRequest;

/**
 * Told of a request's outcome as lists of permissions.
 */
public interface GroupListener {
	void onAccepted(PermissionRequest request, List<String> accepted);

	void onDenied(PermissionRequest request, List<String> denied, List<String> permanentlyDenied);
}
