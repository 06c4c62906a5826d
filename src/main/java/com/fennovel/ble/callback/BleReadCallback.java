/*
 * Callback for a characteristic read that receives the bytes on success or a BleException on
 * failure.
 */
package com.fennovel.ble.callback;

import com.fennovel.ble.exception.BleException;

public abstract class BleReadCallback extends BleBaseCallback {

    /**
     * 读取成功
     */
    public abstract void onReadSuccess(byte[] data);
    /**
     * 读取失败
     */
    public abstract void onReadFailure(BleException exception);

}
