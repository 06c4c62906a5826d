/*
 * Holds process-wide settings in one lazily created singleton: device discovery filters,
 * connection and command timing, retries, and the network sync endpoint and credentials. Setters
 * return the same instance so calls can be chained. Other code reads values through getInstance,
 * so a value set once is seen by every later reader. Nothing is validated: unset strings and
 * arrays stay null, and numbers keep whatever is passed.
 */
package com.belverio.bl.ble.common.utils;

import java.util.UUID;

public class BleConfig {

    /**
     * Each timing value defaults to 10000 and connectRetryCount defaults to 3; setters overwrite
     * them without range checks, so zero or negative values are stored as given.
     */
    private int scanTimeout = 10000, sendCmdTimeOut = 10000, connectTimeOut = 10000, connectRetryCount = 3, connectRetryInterval = 10000;
    private UUID[] mServiceUuids;
    private String[] mDeviceNames;
    private String mDeviceMac, netBaseUrl, netTestUrl, netKey, netSecret, deviceMac;
    private boolean mFuzzy;
    /**
     * volatile publishes the fully built instance to other threads, which the unsynchronized first
     * null check in getInstance relies on.
     */
    private static volatile BleConfig instance;

    private BleConfig() {

    }

    /**
     * 单例方法
     *
     * @return
     */
    public static BleConfig getInstance() {
        // The outer check skips locking once the instance exists. The inner check under the lock
        // stops two threads that both saw null from each building their own instance.
        if (instance == null) {
            synchronized (BleConfig.class) {
                if (instance == null) instance = new BleConfig();
            }
        }
        return instance;
    }

    /**
     * 设置扫描超时时间
     *
     * @param scanTimeout
     * @return
     */
    public BleConfig setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        // Returning this lets calls chain, e.g.
        // getInstance().setScanTimeout(5000).setConnectTimeOut(8000).
        return this;
    }

    public BleConfig setSendCmdTimeOut(int sendCmdTimeOut) {
        this.sendCmdTimeOut = sendCmdTimeOut;
        return this;
    }

    public int getSendCmdTimeOut() {
        return sendCmdTimeOut;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    /**
     * 设置发现设备的UUID
     *
     * @param serviceUuids
     * @return
     */
    public BleConfig setServiceUuids(UUID[] serviceUuids) {
        // The array reference is stored as passed, so later changes to the caller's array show
        // through getServiceUuids.
        mServiceUuids = serviceUuids;
        return this;
    }

    public UUID[] getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * 设置发现设备的名称及是否模糊匹配.
     *
     * @param fuzzy
     * @param deviceNames
     * @return
     */
    public BleConfig setDeviceName(boolean fuzzy, String... deviceNames) {
        // Calling with no names stores an empty array, while never calling this leaves
        // mDeviceNames null, so readers must handle both cases.
        mFuzzy = fuzzy;
        mDeviceNames = deviceNames;
        return this;
    }

    /**
     * 设置发现设备的物理地址.
     * @param mac
     * @return
     */
    public BleConfig setDeviceMac(String mac) {
        mDeviceMac = mac;
        return this;
    }

    public boolean ismFuzzy() {
        return mFuzzy;
    }

    public String[] getmDeviceNames() {
        return mDeviceNames;
    }

    public String getmDeviceMac() {
        return mDeviceMac;
    }


    /**
     * 获取连接超时时间
     *
     * @return
     */

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    /**
     * 设置设备连接超时时间
     *
     * @param connectTimeOut
     * @return
     */
    public BleConfig setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
        return this;

    }

    /**
     * 获取重连次数
     *
     * @return
     */
    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    /**
     * 设置 连接失败重试次数
     *
     * @param connectRetryCount
     */
    public BleConfig setConnectRetryCount(int connectRetryCount) {
        this.connectRetryCount = connectRetryCount;
        return this;
    }

    /**
     * 获取重连时间间隔
     *
     * @return
     */
    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }

    /**
     * 设置连接失败重试间隔时间
     *
     * @param connectRetryInterval
     */
    public BleConfig setConnectRetryInterval(int connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
        return this;
    }

    /*
    * Log是否启用
    * */
    public BleConfig setEnableLog(boolean isEnableLog) {
        // Toggles Dbug's static flag, so it switches logging for the whole process rather than for
        // this configuration alone.
        Dbug.openDebug(isEnableLog);
        return this;
    }

    /*
    * 网络同步的基本url
    * */
    public String getNetBaseUrl() {
        return netBaseUrl;
    }

    /*
     * 网络同步的基本url
     * */
    public BleConfig setNetBaseUrl(String netBaseUrl) {
        this.netBaseUrl = netBaseUrl;
        return this;
    }

    /*
     * 网络测试的url
     * */
    public String getNetTestUrl() {
        return netTestUrl;
    }

    /*
     * 网络测试的url
     * */
    public BleConfig setNetTestUrl(String netTestUrl) {
        this.netTestUrl = netTestUrl;
        return this;
    }

    public String getNetKey() {
        return netKey;
    }

    public BleConfig setNetKey(String netKey) {
        this.netKey = netKey;
        return this;
    }

    public String getNetSecret() {
        return netSecret;
    }

    public BleConfig setNetSecret(String netSecret) {
        this.netSecret = netSecret;
        return this;
    }

    /**
     * Returns mDeviceMac as set by setDeviceMac, the same value as getmDeviceMac.
     */
    public String getDeviceMac(){
        return mDeviceMac;
    }
}
