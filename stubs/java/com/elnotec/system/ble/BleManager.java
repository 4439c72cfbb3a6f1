// Stand-in for the ELNOTEC beacon SDK's BleManager (not served here): checks for Bluetooth; scanning talks to no device.
package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.elnotec.system.logging.RoxLog;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    public static boolean isBluetoothAvailable(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void startScanning() {
        RoxLog.info("Beacon scanning started");
    }
}
