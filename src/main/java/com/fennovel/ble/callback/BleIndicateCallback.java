/*
 * Callback for enabling indications: separate success and failure hooks, plus one receiving the
 * changed characteristic bytes.
 */
package com.fennovel.ble.callback;

import com.fennovel.ble.exception.BleException;

public abstract class BleIndicateCallback extends BleBaseCallback {

    /**
     * 开启indicate成功
     */
    public abstract void onIndicateSuccess();
    /**
     * 开启indicate失败
     */
    public abstract void onIndicateFailure(BleException exception);
    /**
     * 特征值方法回调
     */
    public abstract void onCharacteristicChanged(byte[] data);

}
