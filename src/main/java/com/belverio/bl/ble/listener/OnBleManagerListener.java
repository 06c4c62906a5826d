/*
 * Callback contract for adapter on and off, scan start, end and timeout, each found device,
 * connection success or failure, disconnects, received data of type T, and command timeouts.
 */
package com.belverio.bl.ble.listener;

import com.belverio.bl.ble.bean.BlDevice;

public interface OnBleManagerListener<T> {
    void bluetoothOn();

    void bluetoothOff();

    void startScanDevice();

    void endScanDevice();

    void disconnect(boolean isActive);

    void connectionSuccess();

    void getData(T data);

    void scanTimeOut();

    void searchBleDevice(BlDevice blDevice);

    void connectionFailed(boolean isTimeOut);

    void cmdTimeTimeOut(int cmd);
}
