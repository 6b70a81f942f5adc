/*
 * Asks the system for a list of permissions and sorts the answer for a callback. newInstance
 * stores the list in the arguments and onCreate restores it. onResume issues the request under
 * code 23. onRequestPermissionsResult splits the answer into granted, no-rationale and rationale
 * lists, then removes the fragment.
 */
package app.permission;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PermissionFragment extends Fragment {

    private List<String> permissions = new ArrayList<>();
    /**
     * Weak, so the fragment does not keep its caller alive; if the callback has been collected,
     * results are dropped.
     */
    private WeakReference<ResultCallback> callbackRef;

    @SuppressWarnings("unused")
    public PermissionFragment() {
        // Retained so the instance, with its callback reference, survives activity re-creation.
        setRetainInstance(true);
    }

    public static PermissionFragment newInstance(List<String> permissions) {
        Bundle args = new Bundle();

        ArrayList<String> list = new ArrayList<>(permissions);
        args.putStringArrayList("LIST_PERMISSIONS", list);

        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public PermissionFragment setCallback(ResultCallback callback) {
        if (callback != null) {
            // A null callback is ignored and the previous one stays; otherwise the old reference
            // is cleared and replaced.
            if (callbackRef != null) {
                callbackRef.clear();
            }
            this.callbackRef = new WeakReference<>(callback);
        }
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> list = args.getStringArrayList("LIST_PERMISSIONS");
            if (list != null) {
                permissions.addAll(list);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes and results without permissions are ignored, leaving the fragment in
        // place.
        if (requestCode == 23 && permissions.length > 0) {
            if (callbackRef != null) {
                ResultCallback callback = callbackRef.get();

                List<String> accepted = new ArrayList<>();
                List<String> denied = new ArrayList<>();
                List<String> really = new ArrayList<>();

                // Example: a denied permission for which shouldShowRequestPermissionRationale is
                // true goes to denied; one where it is false goes to really.
                if (callback != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        String perm = permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            accepted.add(perm);
                        } else if (shouldShowRequestPermissionRationale(perm)) {
                            denied.add(perm);
                        } else {
                            really.add(perm);
                        }
                    }
                    callback.onResult(accepted, really, denied);
                }

                // Removal needs only a set reference, so the fragment is removed even when the
                // callback itself was collected.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume while attached; an empty list removes the fragment without asking.
        if (permissions.size() > 0) {
            String[] array = new String[permissions.size()];
            permissions.toArray(array);
            requestPermissions(array, 23);
        } else {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }


    interface ResultCallback {
        void onResult(List<String> granted, List<String> stupidlyDenied, List<String> justDenied);
    }
}
