package org.belrovan.android.utils;

/**
 * UUIDs of the Bluetooth GATT attributes that the app writes.
 */
public class GattAttributes {

    /** The standard Client Characteristic Configuration descriptor, written to enable notifications. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
