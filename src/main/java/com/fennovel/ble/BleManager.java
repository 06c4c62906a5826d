/*
 * Holds the adapter, the scan state and the controller of open links, and routes the public
 * operations through runOnMainThread so this state changes on one thread. A scan runs from scan
 * through leScanCallback and onDeviceFound, which filters with matchesScanRule and drops repeat
 * MACs. It ends at cancelScan, called by the posted timeout or by the caller, and scanCallback
 * doubles as the flag that a scan is running. connect creates a BleBluetooth for the device. read,
 * write, notify, stopNotify and disconnect look the link up by MAC in the controller; when it is
 * absent, the first three report failure and the other two do nothing.
 */
package com.fennovel.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belverio.bl.ble.bean.BleBroadcastBean;
import com.belverio.bl.ble.common.utils.Dbug;
import com.belverio.bl.ble.utils.ParsedAdUtils;
import com.fennovel.ble.bluetooth.BleBluetooth;
import com.fennovel.ble.bluetooth.MultipleBluetoothController;
import com.fennovel.ble.callback.BleGattCallback;
import com.fennovel.ble.callback.BleNotifyCallback;
import com.fennovel.ble.callback.BleReadCallback;
import com.fennovel.ble.callback.BleScanCallback;
import com.fennovel.ble.callback.BleWriteCallback;
import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.exception.OtherException;
import com.fennovel.ble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Scans for, connects to and talks with BLE devices. Call init first. Every callback comes on the
 * main thread, and the work behind each call is done there.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    /**
     * Cap checked in connect: with the default 7 and seven devices listed, 7 >= 7, so the eighth
     * attempt fails at once.
     */
    private static final int DEFAULT_MAX_MULTIPLE_DEVICE = 7;
    private static final int DEFAULT_OPERATE_TIME = 5000;
    private static final long DEFAULT_RECONNECT_INTERVAL = 5000;

    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in init; runOnMainThread posts through it, so a call made off the main thread before
     * init has no handler to use.
     */
    private Handler mainHandler;
    private BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig();
    private final MultipleBluetoothController multipleBluetoothController = new MultipleBluetoothController();
    private int maxConnectCount = DEFAULT_MAX_MULTIPLE_DEVICE;
    private int operateTimeout = DEFAULT_OPERATE_TIME;
    /**
     * The defaults that getReConnectCount and getReConnectInterval report until a setter changes
     * them.
     */
    private int reConnectCount = 0;
    private long reConnectInterval = DEFAULT_RECONNECT_INTERVAL;

    /**
     * Non-null only while a scan is running; cancelScan clears it, and onDeviceFound ignores
     * results once it is null.
     */
    private BleScanCallback scanCallback;
    /**
     * Replaced, not cleared, at each scan, so a list already handed to onScanFinished stays as it
     * was.
     */
    private List<BleDevice> scanResults = new ArrayList<>();

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // The adapter may report from another thread; moving to the main thread keeps
            // scanResults and scanCallback touched only there.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(device, scanRecord);
                }
            });
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /**
     * Keeps the context and the adapter; returns whether BLE can be used.
     */
    public boolean init(Application app) {
        context = app;
        mainHandler = new Handler(Looper.getMainLooper());
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // False when the feature is missing or there is no adapter; the context and handler are
        // kept either way.
        return isSupportBle() && bluetoothAdapter != null;
    }

    public BleManager enableLog(boolean enable) {
        Dbug.openDebug(enable);
        return this;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BleScanRuleConfig getScanRuleConfig() {
        return bleScanRuleConfig;
    }

    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        bleScanRuleConfig = scanRuleConfig;
    }

    public MultipleBluetoothController getMultipleBluetoothController() {
        return multipleBluetoothController;
    }

    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return bleDevice == null ? null : multipleBluetoothController.getBleBluetooth(bleDevice.getMac());
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth == null ? null : bleBluetooth.getBluetoothGatt();
    }

    /** Whether the system has Bluetooth LE. */
    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Whether the adapter is on. */
    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /** Runs r now when on the main thread, else posts it there. */
    public void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * An LE scan under the scan rule: each new matching device once to onLeScan, then, after the
     * rule's timeout or at cancelScan, the devices found to onScanFinished. A scan still running
     * is finished first.
     */
    public void scan(final BleScanCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Ends an earlier scan first, so its callback still gets onScanFinished with its
                // own results.
                cancelScan();
                scanCallback = callback;
                scanResults = new ArrayList<>();
                // When the adapter is off or the scan will not start, scanCallback is already set,
                // so cancelScan reports onScanFinished with an empty list.
                if (!isBlueEnable() || !bluetoothAdapter.startLeScan(leScanCallback)) {
                    Dbug.d(TAG, "scan not started");
                    cancelScan();
                    return;
                }
                // With a 2000 ms rule timeout, scanTimeout runs cancelScan 2000 ms after the start
                // unless the caller cancels earlier.
                mainHandler.postDelayed(scanTimeout, bleScanRuleConfig.getScanTimeOut());
            }
        });
    }

    /** Ends the running scan, if there is one. */
    public void cancelScan() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleScanCallback callback = scanCallback;
                // No scan is running: nothing is stopped and no callback is made, so a second call
                // does nothing.
                if (callback == null) return;
                // Cleared before onScanFinished, so a callback that starts a new scan from there
                // does not have its new scan wiped afterwards.
                scanCallback = null;
                mainHandler.removeCallbacks(scanTimeout);
                if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(leScanCallback);
                callback.onScanFinished(scanResults);
            }
        });
    }

    private void onDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        if (scanCallback == null) return;
        for (BleDevice found : scanResults) {
            // Already reported, so each MAC reaches onLeScan once per scan. Devices that failed
            // the rule were never added, so they are checked again on each advertisement.
            if (found.getMac().equals(device.getAddress())) return;
        }
        if (!matchesScanRule(device, scanRecord)) return;
        BleDevice bleDevice = new BleDevice(device);
        scanResults.add(bleDevice);
        scanCallback.onLeScan(bleDevice);
    }

    private boolean matchesScanRule(BluetoothDevice device, byte[] scanRecord) {
        BleScanRuleConfig rule = bleScanRuleConfig;
        // An empty MAC rule lets every device through; otherwise the comparison ignores case.
        if (!TextUtils.isEmpty(rule.getDeviceMac()) && !rule.getDeviceMac().equalsIgnoreCase(device.getAddress())) {
            return false;
        }
        UUID[] uuids = rule.getServiceUuids();
        if (uuids != null && uuids.length > 0) {
            BleBroadcastBean advert = ParsedAdUtils.parseData(scanRecord);
            // Every rule UUID must be among the advertised ones; a record that parses to null
            // fails the rule.
            if (advert == null || !advert.uuids.containsAll(Arrays.asList(uuids))) return false;
        }
        String[] names = rule.getDeviceNames();
        if (names == null || names.length == 0) return true;
        String name = device.getName();
        // A device without a name fails whenever names are required.
        if (name == null) return false;
        for (String wanted : names) {
            // Fuzzy matching is a substring test: with the name Lock, a device named Lock-1
            // matches when fuzzy and fails when not.
            if (rule.isFuzzy() ? name.contains(wanted) : name.equals(wanted)) return true;
        }
        return false;
    }

    /**
     * Connects to the device with this MAC: onStartConnect, then onConnectSuccess once its
     * services are discovered, or onConnectFail after getReConnectCount() more tries.
     */
    public void connect(final String mac, final BleGattCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Sent before any check, so the caller sees onStartConnect even for an attempt
                // that fails at once.
                callback.onStartConnect();
                if (!isBlueEnable()) {
                    callback.onConnectFail(null, new OtherException("Bluetooth is not enabled"));
                    return;
                }
                // getRemoteDevice throws IllegalArgumentException for a malformed MAC.
                BleDevice bleDevice = new BleDevice(bluetoothAdapter.getRemoteDevice(mac));
                // Counts the devices listed now; a maxConnectCount of 0 makes every connect fail.
                if (multipleBluetoothController.getDeviceList().size() >= maxConnectCount) {
                    callback.onConnectFail(bleDevice, new OtherException("already " + maxConnectCount + " devices connected"));
                    return;
                }
                new BleBluetooth(BleManager.this, bleDevice).connect(callback);
            }
        });
    }

    /** Ends the link by hand; onDisConnected follows with isActiveDisConnected true. */
    public void disconnect(final BleDevice bleDevice) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
                // Without a link there is nothing to end, and no callback follows.
                if (bleBluetooth != null) bleBluetooth.disconnect();
            }
        });
    }

    public boolean isConnected(String mac) {
        return multipleBluetoothController.isContainDevice(mac);
    }

    public boolean isConnected(BleDevice bleDevice) {
        // A null device counts as not connected.
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public List<BleDevice> getAllConnectedDevice() {
        return multipleBluetoothController.getDeviceList();
    }

    public void read(final BleDevice bleDevice, final String serviceUuid, final String characteristicUuid,
                     final BleReadCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
                if (bleBluetooth == null) {
                    // The device has no link in the controller; the failure still comes on the
                    // main thread, as a real result would.
                    callback.onReadFailure(new OtherException("device not connected"));
                } else {
                    bleBluetooth.read(serviceUuid, characteristicUuid, callback);
                }
            }
        });
    }

    /**
     * Writes data; with split, in 20-byte packets, each confirmed before the next, and
     * onWriteSuccess for each.
     */
    public void write(final BleDevice bleDevice, final String serviceUuid, final String characteristicUuid,
                      final byte[] data, final boolean split, final BleWriteCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
                if (bleBluetooth == null) {
                    callback.onWriteFailure(new OtherException("device not connected"));
                } else {
                    bleBluetooth.write(serviceUuid, characteristicUuid, data, split, callback);
                }
            }
        });
    }

    public void notify(final BleDevice bleDevice, final String serviceUuid, final String characteristicUuid,
                       final BleNotifyCallback callback) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
                if (bleBluetooth == null) {
                    callback.onNotifyFailure(new OtherException("device not connected"));
                } else {
                    bleBluetooth.notify(serviceUuid, characteristicUuid, callback);
                }
            }
        });
    }

    public void stopNotify(final BleDevice bleDevice, final String serviceUuid, final String characteristicUuid) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
                if (bleBluetooth != null) bleBluetooth.stopNotify(serviceUuid, characteristicUuid);
            }
        });
    }

    /** Stops the scan and ends every link. */
    public void destroy() {
        // Called off the main thread, cancelScan is only posted, so the scan may stop after
        // destroy has gone on to the links.
        cancelScan();
        multipleBluetoothController.destroy();
    }

    public int getMaxConnectCount() {
        return maxConnectCount;
    }

    public BleManager setMaxConnectCount(int maxConnectCount) {
        // Stored as given, with no range check.
        this.maxConnectCount = maxConnectCount;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    public BleManager setOperateTimeout(int operateTimeout) {
        this.operateTimeout = operateTimeout;
        return this;
    }

    public int getReConnectCount() {
        return reConnectCount;
    }

    public long getReConnectInterval() {
        return reConnectInterval;
    }

    public BleManager setReConnectCount(int reConnectCount) {
        this.reConnectCount = reConnectCount;
        return this;
    }

    /**
     * The one-argument form keeps the current interval; this one sets both.
     */
    public BleManager setReConnectCount(int reConnectCount, long reConnectInterval) {
        this.reConnectCount = reConnectCount;
        this.reConnectInterval = reConnectInterval;
        return this;
    }
}
