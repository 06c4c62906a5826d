/*
 * Callback for enabling notifications, with success and failure hooks plus one receiving each
 * changed value as bytes.
 */
package com.fennovel.ble.callback;

import com.fennovel.ble.exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    /**
     * 开启notify成功
     */
    public abstract void onNotifySuccess();
    /**
     * 开启notify失败
     */
    public abstract void onNotifyFailure(BleException exception);
    /**
     * 特征值方法回调
     */
    public abstract void onCharacteristicChanged(byte[] data);

}
