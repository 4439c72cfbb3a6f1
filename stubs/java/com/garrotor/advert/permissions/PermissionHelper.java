// Stand-in for the garrotor ad SDK's PermissionHelper (not served here): checks a permission, or asks for it through RequestPermissionActivity.
package com.garrotor.advert.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Context context, PermissionType type, int requestCode) {
        context.startActivity(new Intent(context, RequestPermissionActivity.class)
                .putExtra(RequestPermissionActivity.EXTRA_PERMISSION, type.permission)
                .putExtra(RequestPermissionActivity.EXTRA_REQUEST_CODE, requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
