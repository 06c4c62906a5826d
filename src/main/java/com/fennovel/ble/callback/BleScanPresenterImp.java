package com.fennovel.ble.callback;

/**
 * Marks the callbacks that receive scan results.
 */
public interface BleScanPresenterImp {
}
