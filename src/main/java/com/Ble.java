/*
 * Wraps the base BLE manager in a lazily created, process-wide singleton that mostly forwards to
 * the superclass, with setters returning Ble so calls chain. Device operations take a MAC string,
 * resolve it to a BleDevice through checkDevice, then call the inherited read, write, notify or
 * stopNotify. Firmware update, through the DfuProgressListener overload of nofityCharacteristics
 * or through update, picks the first connected device, builds a DfuServiceInitiator for its MAC
 * and name, registers mDfuProgressListener and starts the given DFU service class.
 * dfuServiceInitiator and mDfuProgressListener are shared state: a non-null initiator means the
 * listener was registered, and disConnectBle, destroy and each new update unregister it. Call
 * setProgressCallback before update, since update registers whatever listener the field holds.
 */
package com;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.fennovel.ble.BleManager;
import com.fennovel.ble.bluetooth.BleBluetooth;
import com.fennovel.ble.bluetooth.MultipleBluetoothController;
import com.fennovel.ble.callback.BleGattCallback;
import com.fennovel.ble.callback.BleNotifyCallback;
import com.fennovel.ble.callback.BleNotifyErrorCallback;
import com.fennovel.ble.callback.BleReadCallback;
import com.fennovel.ble.callback.BleScanCallback;
import com.fennovel.ble.callback.BleWriteCallback;
import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.scan.BleScanRuleConfig;

import java.io.File;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class Ble extends BleManager {
    private final static String TAG = "Ble";
    /**
     * The JVM initializes BleHolder once, on the first getManager call, so sBle is created lazily
     * and only once even when several threads call getManager together.
     */
    private static class BleHolder {
        private static final Ble sBle = new Ble();
    }

    public static Ble getManager() {
        return BleHolder.sBle;
    }

    @Override
    public boolean init(Application app) {
        return super.init(app);
    }

    @Override
    public Ble enableLog(boolean enable) {
        // Narrows the return type to Ble so configuration calls can chain on the singleton; the
        // cast assumes the base method returns the instance it was called on.
        return (Ble) super.enableLog(enable);
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        return super.getBleBluetooth(bleDevice);
    }

    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return super.getBluetoothAdapter();
    }

    @Override
    public BleScanRuleConfig getScanRuleConfig() {
        return super.getScanRuleConfig();
    }

    @Override
    public MultipleBluetoothController getMultipleBluetoothController() {
        return super.getMultipleBluetoothController();
    }

    @Override
    public void initScanRule(BleScanRuleConfig scanRuleConfig) {
        super.initScanRule(scanRuleConfig);
    }

    @Override
    public void scan(BleScanCallback callback) {
        super.scan(callback);
    }

    @Override
    public boolean isBlueEnable() {
        return super.isBlueEnable();
    }

    @Override
    public boolean isSupportBle() {
        return super.isSupportBle();
    }

    /**
     * apk调起打开蓝牙
     */
    public void toOpenBle(Activity mActivity, int requestCode) {
        // The system shows its enable-Bluetooth prompt, and the user's answer arrives in the
        // activity's onActivityResult under requestCode.
        Intent BTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivity.startActivityForResult(BTIntent, requestCode);
    }

    @Override
    public void cancelScan() {
        super.cancelScan();
    }

    @Override
    public void destroy() {
        try {
            // A non-null initiator means an update registered the listener; any exception from
            // unregistering is swallowed so super.destroy still runs.
            if (dfuServiceInitiator != null) {
                DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
            }
        } catch (Exception e) {
        }
        super.destroy();
    }

    @Override
    public List<BleDevice> getAllConnectedDevice() {
        return super.getAllConnectedDevice();
    }

    /**
     * 根据设备mac地址连接蓝牙
     */
    public void connectBle(String deviceId, BleGattCallback callback) {
        // Does nothing for a MAC that is already connected, so repeated calls don't start a second
        // connection; any running scan is stopped before connecting.
        if (!isConnected(deviceId)) {
            cancelScan();
            connect(deviceId, callback);
        }
    }

    /**
     * 根据设备对象断开连接
     */
    public void disConnectBle(BleDevice bleDevice) {
        // DFU cleanup runs even when bleDevice is null or not connected; nulling the initiator
        // keeps destroy from unregistering the same listener again.
        if (dfuServiceInitiator != null) {
            DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
            dfuServiceInitiator = null;
        }
        if (bleDevice != null && isConnected(bleDevice)) {
            Log.e(TAG, "BLUETOOTH_DISCONNECT_DEVICES 设备断开连接");
            disconnect(bleDevice);
        }
    }

    /**
     * 获取连接设备的所有服务
     */
    public List<BluetoothGattService> getServices(BleDevice bleDevice) {
        // Returns null both for a null device and for an empty service list, so callers need only
        // a null check.
        if (bleDevice == null) {
            Log.e(TAG, "BLUETOOTH_GET_DEVICE_SERVICES 设备不存在");
            return null;
        }
        BluetoothGatt bluetoothGatt = getBluetoothGatt(bleDevice);
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        // Android's service list stays empty until service discovery has finished, so this also
        // returns null for a device that is connected but not yet discovered.
        return (services == null || services.size() == 0) ? null : services;
    }

    @Override
    public int getMaxConnectCount() {
        return super.getMaxConnectCount();
    }

    @Override
    public Ble setMaxConnectCount(int maxConnectCount) {
        return (Ble) super.setMaxConnectCount(maxConnectCount);
    }

    @Override
    public int getOperateTimeout() {
        return super.getOperateTimeout();
    }

    @Override
    public Ble setOperateTimeout(int operateTimeout) {
        return (Ble) super.setOperateTimeout(operateTimeout);
    }

    @Override
    public int getReConnectCount() {
        return super.getReConnectCount();
    }

    @Override
    public Ble setReConnectCount(int reConnectCount) {
        return (Ble) super.setReConnectCount(reConnectCount);
    }

    @Override
    public long getReConnectInterval() {
        return super.getReConnectInterval();
    }

    @Override
    public Ble setReConnectCount(int reConnectCount, long reConnectInterval) {
        // Sets both the retry count and the interval read back by getReConnectInterval.
        return (Ble) super.setReConnectCount(reConnectCount, reConnectInterval);
    }

    /**
     * 获取设备特征值
     * uuid: 服务的UUID
     */
    public List<BluetoothGattCharacteristic> getCharacteristics(String deviceId, String uuid) {
        // deviceId must match a device MAC held by the multiple-connection controller; anything
        // else logs and returns null.
        BleDevice bleDevice = checkDevice(deviceId);
        if (bleDevice == null) {
            Log.e(TAG, "BLUETOOTH_GET_DEVICE_SERVICES 设备不存在");
            return null;
        }
        BluetoothGatt bluetoothGatt = getBluetoothGatt(bleDevice);
        // Here uuid names the service. UUID.fromString throws IllegalArgumentException for a
        // malformed string, and nothing here catches it.
        BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString(uuid));
        if (bluetoothGattService == null) {
            Log.e(TAG, "BLUETOOTH_GET_DEVICE_SERVICES 服务不存在");
            return null;
        }
        return bluetoothGattService.getCharacteristics();
    }

    /**
     * 读取的特征值（Characteristic）
     */
    public void getCharacteristics(String deviceId, String uuid, String serviceId, BleReadCallback callback) {
        BleDevice bleDevice = checkDevice(deviceId);
        if (bleDevice == null) {
            Log.e(TAG, "BLUETOOTH_READ_DEVICE_CHARACTERISTICS 设备不存在");
            return;
        }
        // In this overload uuid names the characteristic and serviceId the service, so the two
        // swap places when passed to read, which takes the service first.
        read(bleDevice, serviceId, uuid, callback);
    }

    /**
     * 将特征值（Characteristic）写入连接的蓝牙设备
     */
    public void writeCharacteristics(String value, String deviceId, String uuid, String serviceId, BleWriteCallback callback) {
        BleDevice bleDevice = checkDevice(deviceId);
        if (bleDevice == null) {
            Log.e(TAG, "BLUETOOTH_WRITE_DEVICE_CHARACTERISTICS 设备不存在");
            return;
        }
        // getBytes uses the platform default charset, UTF-8 on Android, so "AB" becomes the two
        // bytes 0x41 0x42; value must not be null.
        byte[] data = value.getBytes();
        write(bleDevice, serviceId, uuid, data, true, callback);
    }

    /**
     * 维护nofity
     * enable：nofity启动状态
     */
    public void nofityCharacteristics(boolean enable, String deviceId, String uuid, String serviceId, BleNotifyCallback callback) {
        BleDevice bleDevice = checkDevice(deviceId);
        if (bleDevice == null) {
            Log.e(TAG, "BLUETOOTH_WRITE_DEVICE_CHARACTERISTICS 设备不存在");
            return;
        }
        // enable true subscribes with callback. false stops the subscription, and stopNotify takes no
        // callback.
        if (enable) {
            // As with read, serviceId goes before the characteristic uuid.
            notify(bleDevice, serviceId, uuid, callback);
        } else {
            Log.e(TAG, "BLUETOOTH_NOTIFY_DEVICE_CHARACTERISTICS 停止订阅nofity");
            stopNotify(bleDevice, serviceId, uuid);
        }
    }

    /**
     * Set when an update starts and cleared by disConnectBle or by the next update; destroy
     * unregisters the listener but leaves this field as it is.
     */
    private DfuServiceInitiator dfuServiceInitiator = null;
    // 固件升级的监听
    private DfuProgressListener mDfuProgressListener;

    /**
     * 固件升级回调
     */
    public void nofityCharacteristics(DfuProgressListener mDfuProgressListener, String filePath, Class<?
            extends DfuBaseService> cls) {
        this.mDfuProgressListener = mDfuProgressListener;
        // Only the first connected device is updated; any other connected devices are ignored.
        List<BleDevice> connectedDevice = getAllConnectedDevice();
        if (connectedDevice == null || connectedDevice.size() == 0) {
            Log.e(TAG, "BLUETOOTH_DISCONNECT_DEVICES 设备不存在");
            return;
        }
        BleDevice bleDevice = connectedDevice.get(0);
        // A null or empty name or MAC becomes "", and other values are trimmed, so " Band "
        // becomes "Band".
        String name = TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName().trim();
        String mac = TextUtils.isEmpty(bleDevice.getMac()) ? "" : bleDevice.getMac().trim();
        // filePath must name an existing regular file. setZip reads it as the DFU package path.
        if (filePath != null && !filePath.isEmpty()) {
            Log.w(TAG, "蓝牙设备固件升级地址：" + filePath);
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                Log.w(TAG, "蓝牙设备：" + name + " , Mac：" + mac);
                // Unregisters the listener left from an earlier update before the initiator is
                // replaced.
                if (dfuServiceInitiator != null) {
                    DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
                    dfuServiceInitiator = null;
                }
                // Targets the device by MAC, shows its name in DFU notifications, allows
                // buttonless entry into the secure bootloader and keeps the existing bond through
                // the update.
                dfuServiceInitiator = new DfuServiceInitiator(mac).setDeviceName(name)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                        .setKeepBond(true);
                dfuServiceInitiator.setZip(filePath);
                // The listener is registered before start so that progress events from the start
                // of the update are not missed.
                DfuServiceListenerHelper.registerProgressListener(getContext(), mDfuProgressListener);
                // Launches the given DfuBaseService subclass in the manager's context; progress
                // then arrives only through mDfuProgressListener.
                dfuServiceInitiator.start(getContext(), cls);
            } else {
                Log.e(TAG, "不存在蓝牙设备的升级文件：" + filePath);
            }
        } else {
            Log.w(TAG, "蓝牙设备固件升级filePath为空");
        }
    }


    /**
     * 固件升级通知
     */
    public void setProgressCallback(DfuProgressListener callback) {
        // update() registers this listener for the next firmware update.
        this.mDfuProgressListener = callback;
    }

    /**
     * 查找设备
     */
    private BleDevice checkDevice(String deviceId) {
        // Linear search for the first device whose MAC equals deviceId exactly, so "aa:bb…" does
        // not match "AA:BB…"; returns null when nothing matches.
        BleDevice bleDevice = null;
        List<BleDevice> bleBluetoothList = getMultipleBluetoothController().getDeviceList();
        for (int i = 0; i < bleBluetoothList.size(); i++) {
            if (bleBluetoothList.get(i).getMac().equals(deviceId)) {
                bleDevice = bleBluetoothList.get(i);
                break;
            }
        }
        return bleDevice;
    }

    /**
     * 固件升级通知
     */
    public void update(String filePath, Class<? extends DfuBaseService> cls, BleNotifyErrorCallback callback) {
        // Works like the listener overload, but reports each failure through callback, which must
        // be non-null; success has no callback here, only listener progress.
        List<BleDevice> connectedDevice = getAllConnectedDevice();
        if (connectedDevice == null || connectedDevice.size() == 0) {
            Log.e(TAG, "BLUETOOTH_DISCONNECT_DEVICES 设备不存在");
            // Fires when no device is connected, before the path is checked.
            callback.noDevice();
            return;
        }
        BleDevice bleDevice = connectedDevice.get(0);
        String name = TextUtils.isEmpty(bleDevice.getName()) ? "" : bleDevice.getName().trim();
        String mac = TextUtils.isEmpty(bleDevice.getMac()) ? "" : bleDevice.getMac().trim();
        if (filePath != null && !filePath.isEmpty()) {
            Log.w(TAG, "蓝牙设备固件升级地址：" + filePath);
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                Log.w(TAG, "蓝牙设备：" + name + " , Mac：" + mac);
                if (dfuServiceInitiator != null) {
                    DfuServiceListenerHelper.unregisterProgressListener(getContext(), mDfuProgressListener);
                    dfuServiceInitiator = null;
                }
                // Same flow as nofityCharacteristics. It registers mDfuProgressListener, the
                // listener last given to setProgressCallback or nofityCharacteristics.
                dfuServiceInitiator = new DfuServiceInitiator(mac).setDeviceName(name)
                        .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true)
                        .setKeepBond(true);
                dfuServiceInitiator.setZip(filePath);
                DfuServiceListenerHelper.registerProgressListener(getContext(), mDfuProgressListener);
                dfuServiceInitiator.start(getContext(), cls);
            } else {
                Log.e(TAG, "不存在蓝牙设备的升级文件：" + filePath);
                // Fires when the path is non-empty but names no existing regular file, such as a
                // missing file or a directory.
                callback.fileNotFind();
            }
        } else {
            Log.w(TAG, "蓝牙设备固件升级filePath为空");
            // Fires for a null or empty filePath, before any file lookup.
            callback.emtyPath();
        }
    }

}
