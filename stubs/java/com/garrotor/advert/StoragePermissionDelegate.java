// Stand-in for the garrotor ad SDK's StoragePermissionDelegate (not served here).
package com.garrotor.advert;

public interface StoragePermissionDelegate {
    boolean shouldAdLibraryRequestStoragePermission();
}
