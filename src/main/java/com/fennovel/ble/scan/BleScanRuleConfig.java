package com.fennovel.ble.scan;

import java.util.UUID;

/**
 * The rule a scan applies. A device is reported only if it advertises every service UUID, has
 * the MAC and carries one of the names, for each of these that is set. A fuzzy name matches a
 * device name that contains it; otherwise the names must be equal. Every setter returns this.
 */
public class BleScanRuleConfig {

    private UUID[] mServiceUuids;
    private String[] mDeviceNames;
    private String mDeviceMac;
    private boolean mFuzzy;
    private long mScanTimeOut = 10000;

    public BleScanRuleConfig setServiceUuids(UUID[] serviceUuids) {
        mServiceUuids = serviceUuids;
        return this;
    }

    public BleScanRuleConfig setDeviceName(boolean fuzzy, String... deviceNames) {
        mFuzzy = fuzzy;
        mDeviceNames = deviceNames;
        return this;
    }

    public BleScanRuleConfig setDeviceMac(String mac) {
        mDeviceMac = mac;
        return this;
    }

    public BleScanRuleConfig setScanTimeOut(long scanTimeOut) {
        mScanTimeOut = scanTimeOut;
        return this;
    }

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    public String[] getDeviceNames() {
        return mDeviceNames;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public boolean isFuzzy() {
        return mFuzzy;
    }

    public long getScanTimeOut() {
        return mScanTimeOut;
    }
}
