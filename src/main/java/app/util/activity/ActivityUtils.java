/*
 * Requests, at runtime, all of the app's declared permissions that it does not hold yet.
 */
package app.util.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtils {

    /**
     * Asks the user for every permission the manifest declares that is not granted yet; the
     * activity's onRequestPermissionsResult gets the answers (request code 255).
     */
    public static void applyDefaults(Activity activity) {
        // Below Android M, permissions are granted at install time and there are no runtime
        // requests to make.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            String[] declared = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> missing = new ArrayList<>();
            // requestedPermissions is null when the manifest declares no permissions.
            if (declared != null) {
                for (String permission : declared) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
            }
            // Nothing is requested when all permissions are granted, so no permission dialog
            // appears and no result callback follows.
            if (!missing.isEmpty()) {
                activity.requestPermissions(missing.toArray(new String[0]), 255);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
