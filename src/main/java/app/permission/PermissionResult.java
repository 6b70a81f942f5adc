/*
 * Holds one request outcome as granted, denied and permanently denied lists, copied from the
 * caller's lists.
 */
package app.permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionResult {
    private final List<String> granted = new ArrayList<>();
    private final List<String> denied = new ArrayList<>();
    private final List<String> permamentlyDenied = new ArrayList<>();

    protected PermissionResult(PermissionRequest p, List<String> granted,
                               List<String> denied, List<String> permamentlyDenied) {
        // A null list becomes empty, so the getters never return null.
        if (granted != null) {
            this.granted.addAll(granted);
        }
        if (denied != null) {
            this.denied.addAll(denied);
        }
        if (permamentlyDenied != null) {
            this.permamentlyDenied.addAll(permamentlyDenied);
        }
    }

    /**
     * Getters return these internal lists themselves, so changes made through them show in later
     * calls.
     */
    public List<String> getGranted() {
        return granted;
    }

    public List<String> getPermanentlyDenied() {
        return permamentlyDenied;
    }

    public List<String> getDenied() {
        return denied;
    }

    public boolean hasPermanentlyDenied() {
        return !permamentlyDenied.isEmpty();
    }

    public boolean hasDenied() {
        return !denied.isEmpty();
    }

    /**
     * Looks only at denials: a result with granted and both denial lists empty still counts as all
     * granted.
     */
    public boolean isAllGranted() {
        return denied.isEmpty() && permamentlyDenied.isEmpty();
    }
}
