// Stand-in for the uni-app host SDK, which no registry serves: only what this plugin uses.
package io.dcloud.common.core.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks Android for permissions; the answer reaches the Activity's onRequestPermissionsResult.
 */
public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
