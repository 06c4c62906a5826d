/*
 * Callback for an MTU request that reports either the resulting MTU or a BleException on failure.
 */
package com.fennovel.ble.callback;

import com.fennovel.ble.exception.BleException;

public abstract class BleMtuChangedCallback extends BleBaseCallback {
    /**
     * 设置MTU 成功
     *
     * @param mtu 当前mtu
     */
    public abstract void onMtuChanged(int mtu);

    /**
     * 设置MTU失败
     */
    public abstract void onSetMTUFailure(BleException exception);

}
