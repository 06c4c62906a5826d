/*
 * Combines the GATT connection hooks with scan reporting; the scan finishes with one BleDevice,
 * and onLeScan does nothing by default.
 */
package com.fennovel.ble.callback;

import com.fennovel.ble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanPresenterImp {
    public abstract void onScanFinished(BleDevice scanResult);
    public void onLeScan(BleDevice device) {}

}
