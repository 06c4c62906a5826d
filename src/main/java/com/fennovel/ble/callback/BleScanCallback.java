package com.fennovel.ble.callback;

import com.fennovel.ble.data.BleDevice;

import java.util.List;

/**
 * Scan listener whose finish hook receives a list of BleDevice; onLeScan does nothing unless
 * overridden.
 */
public abstract class BleScanCallback implements BleScanPresenterImp {
    public abstract void onScanFinished(List<BleDevice> scanResultList);

    public void onLeScan(BleDevice device) {}

}
