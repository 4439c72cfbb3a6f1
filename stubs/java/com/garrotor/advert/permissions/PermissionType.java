// Stand-in for the garrotor ad SDK's PermissionType (not served here): the permissions the SDK asks for.
package com.garrotor.advert.permissions;

import android.Manifest;

public enum PermissionType {
    WRITE_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    final String permission;

    PermissionType(String permission) {
        this.permission = permission;
    }
}
