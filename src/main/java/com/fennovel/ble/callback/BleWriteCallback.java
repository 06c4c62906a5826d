package com.fennovel.ble.callback;

import com.fennovel.ble.exception.BleException;

/**
 * current and total describe packet progress when data is split. justWrite holds the bytes just
 * written.
 */
public abstract class BleWriteCallback extends BleBaseCallback {

    /**
     *
     * @param current  当前分包
     * @param total    总包数
     * @param justWrite 最后写入的数据
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);
    /**
     * 写入失败
     */
    public abstract void onWriteFailure(BleException exception);

}
