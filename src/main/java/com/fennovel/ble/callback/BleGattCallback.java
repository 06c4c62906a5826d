/*
 * Extends the platform GATT callback with four connection lifecycle hooks that subclasses must
 * implement: start, failure, success and disconnection, each with its BleDevice except the start.
 */
package com.fennovel.ble.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.exception.BleException;

/**
 * TargetApi only silences lint for API 18 calls and performs no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {

    /**
     * 开始连接
     */
    public abstract void onStartConnect();
    /**
     * 连接失败
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);
    /**
     * 连接成功
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);
    /**
     * 连接中断
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

}
