/*
 * Reports whether the app holds storage access, and tallies the results of a permission request.
 * From Android 11 (API 30) storage access means all-files access through
 * Environment.isExternalStorageManager; below it means READ_EXTERNAL_STORAGE and
 * WRITE_EXTERNAL_STORAGE are both granted. These methods only check and report; none of them
 * requests a permission.
 */
package com.evlaza.fileselect;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class PermissionUtil {
  public static boolean isStoragePermissionGranted(Context mContext, boolean autoReq) {

    Context context = mContext.getApplicationContext();

    // From API 30 the read and write permissions are not consulted; the final true is reached only
    // through this branch once all-files access is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (!Environment.isExternalStorageManager()) {
        return false;
      }
    } else {
      int readPermission = ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE);
      int writePermission = ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE);
      if (readPermission == PackageManager.PERMISSION_GRANTED
          && writePermission == PackageManager.PERMISSION_GRANTED) {
        Log.v("permission", "Permission is granted:[READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE]");
        return true;
      } else {
        Log.v("permission", "Permission is revoked:[READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE]");
        return false;
      }
    }

    return true;

  }


  public static boolean isMediaPermissionGranted(Context mContext, boolean autoReq) {

    Context context = mContext.getApplicationContext();

    Activity activity = (Activity) mContext;

    // Same two-permission check as the pre-API-30 branch above, applied on every API level.
    int readPermission = ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE);
    int writePermission = ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE);
    if (readPermission == PackageManager.PERMISSION_GRANTED
        && writePermission == PackageManager.PERMISSION_GRANTED) {
      Log.v("permission", "Permission is granted:[READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE]");
      return true;
    } else {
      Log.v("permission", "Permission is revoked:[READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE]");
      return false;
    }
  }

  /**
   * Pairs each permission with the result at the same index, so grantResults must be at least as
   * long as permissions. Returns true only when every entry is granted, e.g. 2 of 3 gives false;
   * empty arrays give true because 0 equals 0.
   */
  public static Boolean checkPermission(String[] permissions, int[] grantResults) {
    int grantCount = 0;

    for (int i = 0; i < permissions.length; i++) {
      String permissionName = permissions[i];
      int grantResult = grantResults[i];
      if (grantResult == PackageManager.PERMISSION_GRANTED) {
        Log.d("fjh", permissionName + ":" + grantResult + "授权成功");
        ++grantCount;
      } else {
        Log.d("fjh", permissionName + ":" + grantResult + "授权失败");
      }
    }

    return grantCount == permissions.length;
  }
}
