/*
 * Lists this app's requested permissions that are not yet granted and that belong to a permission
 * group. It reads the package's requested permissions with their grant flags and looks up each
 * one's PermissionInfo.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.List;

public class ManifestPermissions {

    public static List<String> getDangerousPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // If the package lookup fails, info stays null and an empty list is returned.
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }

        List<String> accepted = new ArrayList<>();
        if (info != null && info.requestedPermissions != null && info.requestedPermissionsFlags != null) {
            for (int i = 0; i < info.requestedPermissions.length; i++) {
                // The flags array runs parallel to requestedPermissions, index for index.
                int flags = info.requestedPermissionsFlags[i];
                PermissionInfo permInfo = null;
                try {
                    // A permission unknown to the system leaves permInfo null, so its group is
                    // null and it is skipped.
                    permInfo = pm.getPermissionInfo(info.requestedPermissions[i], 0);
                } catch (PackageManager.NameNotFoundException e) {
                }

                String group = permInfo != null ? permInfo.group : null;

                // not yet granted and belonging to a permission group
                if ((flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0 && group != null) {
                    accepted.add(info.requestedPermissions[i]);
                }
            }
        }

        return accepted;
    }
}
