/*
 * Requests runtime permissions for an activity and reports the outcome to registered listeners.
 * request() uses the explicit list or, if that is empty, the ungranted grouped permissions from
 * ManifestPermissions. If no prompt is needed it reports them all as granted at once; otherwise it
 * attaches a PermissionFragment whose callback feeds dispatchResult. Listeners should be added
 * before request(), since it may dispatch synchronously.
 */
package app.permission;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.permission.listener.AcceptedListener;
import app.permission.listener.DeniedListener;
import app.permission.listener.GroupListener;
import app.permission.listener.PermanentlyDeniedListener;
import app.permission.listener.ResultListener;

public class PermissionRequest {

	/**
	 * Weak, so the request does not keep the activity alive; once cleared, request and
	 * openSettings do nothing.
	 */
	private final Reference<Activity> activityRef;

	//Permission logic
	private final List<String> explicitPermissions = new ArrayList<>();
	private final List<ResultListener> resultListeners = new ArrayList<>();
	private final List<AcceptedListener> acceptedListeners = new ArrayList<>();
	private final List<DeniedListener> deniedListeners = new ArrayList<>();
	private final List<PermanentlyDeniedListener> permanentlyDeniedListeners = new ArrayList<>();
	private final List<GroupListener> groupListeners = new ArrayList<>();

	/**
	 * Held strongly here because PermissionFragment keeps it only weakly; results arrive only
	 * while this request is reachable.
	 */
	private final PermissionFragment.ResultCallback resultCallback = new PermissionFragment.ResultCallback() {
		@Override
		public void onResult(List<String> granted, List<String> stupidlyDenied, List<String> justDenied) {
			dispatchResult(granted, stupidlyDenied, justDenied);
		}
	};

	public PermissionRequest(Activity activity) {
		if (activity != null) {
			activityRef = new WeakReference<>(activity);
		} else {
			activityRef = new WeakReference<>(null);
		}
	}

	/**
	 * Stops at the first check returning -1; an empty list counts as granted.
	 */
	private boolean allGranted(Context context, List<String> permList) {
		boolean allGranted = true;
		Iterator<String> it = permList.iterator();
		while (it.hasNext() && allGranted) {
			if (context.checkSelfPermission(it.next()) == -1) {
				allGranted = false;
			}
		}
		return allGranted;
	}

	public static PermissionRequest create(Activity activity, String... explicitPermissions) {
		PermissionRequest p = new PermissionRequest(activity);
		p.setPermissions(explicitPermissions);
		return p;
	}

	private List<String> getPermissions(Context context) {
		return explicitPermissions.isEmpty() ? ManifestPermissions.getDangerousPermissions(context) : explicitPermissions;
	}

	/**
	 * No-prompt path: the whole list counts as granted, with no denials.
	 */
	private void dispatch(List<String> grantedList) {
		dispatchResult(grantedList, null, null);
	}

	/**
	 * Arguments come as (granted, permanently denied, denied), while PermissionResult takes denied
	 * before permanently denied, hence the swap. Listeners fire in order: accepted and
	 * group-granted, permanently denied, denied, group-denied, then every result listener.
	 */
	private void dispatchResult(List<String> granted, List<String> really, List<String> justDenied) {
		PermissionResult result = new PermissionResult(this, granted, justDenied, really);

		// Example: granted [A] and denied [B] make isAllGranted false, so only the denied,
		// group-denied and result listeners fire.
		if (result.isAllGranted()) {
			for (AcceptedListener l : acceptedListeners) {
				l.onAccepted(result);
			}
			for (GroupListener gl : groupListeners) {
				gl.onGranted(this, result.getGranted());
			}
		}

		if (result.hasPermanentlyDenied()) {
			for (PermanentlyDeniedListener l : permanentlyDeniedListeners) {
				l.onPermanentlyDenied(result);
			}
		}

		if (result.hasDenied()) {
			for (DeniedListener l : deniedListeners) {
				l.onDenied(result);
			}
		}

		//general denied group listener
		if (result.hasDenied() || result.hasPermanentlyDenied()) {
			for (GroupListener gl : groupListeners) {
				gl.onDenied(this, result.getDenied(), result.getPermanentlyDenied());
			}
		}

		//general group listener
		for (ResultListener l : resultListeners) {
			l.onResult(result);
		}

	}

	public void request() {
		final Activity activity = activityRef.get();
		if (activity != null && !activity.isFinishing()) {
			final List<String> explicitPermissions = getPermissions(activity);
			// Dispatches at once for an empty list, below Android M, or when all are already
			// granted; a prompt is shown only otherwise.
			if (explicitPermissions.isEmpty() || !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !allGranted(activity, explicitPermissions))) {
				dispatch(explicitPermissions);
			} else {
				// An existing fragment under this tag only gets the new callback; it keeps its
				// original permission list.
				PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("PERMISSION_FRAGMENT_WEEEEE");
				if (fragment != null) {
					fragment.setCallback(resultCallback);
				} else {
					final PermissionFragment newFrag = PermissionFragment.newInstance(explicitPermissions);
					newFrag.setCallback(resultCallback);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							FragmentTransaction transaction = activity
									.getFragmentManager()
									.beginTransaction()
									.add(newFrag, "PERMISSION_FRAGMENT_WEEEEE");

							// commitNowAllowingStateLoss exists from Android N and attaches at
							// once; older versions fall back to the scheduled commit.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								transaction.commitNowAllowingStateLoss();
							} else {
								transaction.commit();
							}
						}

					});

				}
			}
		}

	}

	/**
	 * Opens the system app details screen for this package, where denied permissions can be
	 * changed by hand.
	 */
	public void openSettings() {
		Activity activity = activityRef.get();
		if (activity != null) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", activity.getPackageName(), null));
			activity.startActivity(intent);
		}
	}

	public PermissionRequest addAcceptedListener(AcceptedListener l) {
		if (l != null) {
			acceptedListeners.add(l);
		}
		return this;
	}

	public PermissionRequest addGroupListener(GroupListener l) {
		if (l != null) {
			groupListeners.add(l);
		}
		return this;
	}

	public PermissionRequest addResultListener(ResultListener l) {
		if (l != null) {
			resultListeners.add(l);
		}
		return this;
	}


	/**
	 * Replaces the explicit list; null keeps it, while an empty list falls back to the manifest
	 * scan.
	 */
	public PermissionRequest setPermissionList(List<String> list) {
		if (list != null) {
			explicitPermissions.clear();
			explicitPermissions.addAll(list);
		}
		return this;
	}

	public PermissionRequest setPermissions(String... permissions) {
		if (permissions != null) {
			setPermissionList(Arrays.asList(permissions));
		}
		return this;
	}


}
