/*
 * Wraps a platform BluetoothDevice and reads its name and MAC from it; both are null when no
 * device was given.
 */
package com.fennovel.ble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A found or connected device.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }
}
