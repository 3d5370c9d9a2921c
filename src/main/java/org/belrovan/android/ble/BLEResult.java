package org.belrovan.android.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen during a scan, with the signal strength it was seen at.
 */
public class BLEResult {

    private final BluetoothDevice device;
    private final int rssi;

    public BLEResult(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }
}
