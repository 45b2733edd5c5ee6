/*
 * Static checks on Android runtime permissions. Both state checks use
 * UiUtils.supportsRuntimePermissions, so below API 23 a permission is never reported as missing or
 * as needing a rationale.
 */
package au.com.daldarex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {
    /**
     * Returns true only when every entry is PERMISSION_GRANTED. The loop stops at the first
     * denial, and an empty array yields true.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean allGranted = true;

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        return allGranted;
    }

    public static boolean shouldShowRationale(Activity activity,
                                              String... permissions) {
        // Below API 23 this returns false without asking. From API 23 it returns true as soon as
        // any one permission needs a rationale, and false when none are given.
        if (UiUtils.supportsRuntimePermissions()) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean hasPermissions(Context context,
                                         String... permissions) {
        // Below API 23 every permission counts as held. From API 23 the first ungranted one
        // returns false, and an empty list yields true.
        if (UiUtils.supportsRuntimePermissions()) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }
}
