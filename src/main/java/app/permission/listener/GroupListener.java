package app.permission.listener;

import java.util.List;

import app.permission.PermissionRequest;

/**
 * Told of the whole outcome of a request: the granted permissions when all were granted, else the
 * denied ones and, apart, those denied for good.
 */
public interface GroupListener {
	void onGranted(PermissionRequest request, List<String> granted);

	void onDenied(PermissionRequest request, List<String> denied, List<String> permanentlyDenied);
}
