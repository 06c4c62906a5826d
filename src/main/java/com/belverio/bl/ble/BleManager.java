/*
 * Wraps Android BLE as a process-wide singleton: it scans for devices, filters them against
 * BleConfig, and forwards connection, scan and data events to each registered
 * OnBleManagerListener. init must run first; it builds the scan callback and the two timeout
 * runnables, starts and binds BleManagerControlService, and registers one receiver for adapter and
 * GATT broadcasts. Scan results flow from the LeScanCallback through getBlDevice into the seen
 * list and on to getDevice, which decides whether listeners hear of them. GATT operations are
 * passed to the bound service, whose results come back as broadcasts that mReceiver turns into
 * listener calls. close stops the service and clears the instance, so the next getInstance builds
 * a fresh one.
 */
package com.belverio.bl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belverio.bl.ble.bean.BlDevice;
import com.belverio.bl.ble.bean.BleBroadcastBean;
import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.bl.ble.common.utils.Dbug;
import com.belverio.bl.ble.common.utils.TypeConvert;
import com.belverio.bl.ble.common.utils.VersionTool;
import com.belverio.bl.ble.listener.OnBleManagerListener;
import com.belverio.bl.ble.menggou.utils.CmdUtls;
import com.belverio.bl.ble.utils.ParsedAdUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleManager {

    /**
     * Set later by mConn once the bound service connects, and cleared on service loss or close;
     * every call that forwards to the service needs it non-null.
     */
    private BleManagerControlService mBluetoothLeService = null;
    /**
     * Cleared by relase, so after close the next getInstance builds a new manager together with a
     * new, empty listener list.
     */
    private static BleManager uniqueInstance = null;

    protected Intent mBtServiceIntent = null;

    private static final String TAG = Dbug.getHeadStr();

    private Context mContext;

    /**
     * Null before init, when the device has no Bluetooth adapter, and after close.
     */
    public BluetoothAdapter getmBtAdapter() {
        return mBtAdapter;
    }

    protected BluetoothAdapter mBtAdapter = null;
    protected BluetoothDevice mCurrentDevice;
    /**
     * Every address reported in the current scan, whether the filter accepted it or not;
     * searchDevice resets it to null and checkAddressExist reads it so each address is handled
     * once per scan.
     */
    private ArrayList<BlDevice> mDevices = null;
    /**
     * True from searchDevice until cancelDiscovery; while it is true, a further searchDevice
     * starts nothing.
     */
    private boolean isScanning = false;
    private Runnable searchTimeoutRunnable;
    private Runnable stopScanRunnable;
    /**
     * Set by getDevice when a scanned device passes the BleConfig filter, and read by
     * searchTimeoutRunnable to decide whether to report scanTimeOut.
     */
    private boolean ishavedevice = false;

    /**
     * Static and shared, but assigned only when getInstance creates an instance, so listeners must
     * be added after getInstance and added again after close.
     */
    private static List<OnBleManagerListener> mListOnBleManagerListener;

    public String currentAdrress;// 当前要连接的地址

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the manager; every message it receives is passed to each listener's cmdTimeTimeOut with its
     * what code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                mListOnBleManagerListener.get(i).cmdTimeTimeOut(msg.what);
            }
        }
    };

    /**
     * Below 4.3 no context is kept, so every method that touches mContext is usable only after
     * the version check passes.
     */
    private BleManager(Context context) {
        if (!VersionTool.isUnder4_3()) {
            mContext = context.getApplicationContext();
        }
    }

    public boolean init() {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return false;
        }

        // 实现扫描回调
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Drops repeat reports of an address already seen in this scan, since one
                // advertiser is reported many times while a scan runs.
                if (!checkAddressExist(new BlDevice(device.getAddress()))) {
                    getBlDevice(device, rssi, scanRecord);
                }
            }
        };

        Log.i(TAG, "BTManager new");
        // Needs mContext, which the constructor keeps only on 4.3 and above; the early return
        // above guarantees that.
        mBtAdapter = getBluetoothAdapter();

        // Timeout posted by searchDevice. It reports scanTimeOut only if no device passed the
        // getDevice filter, but it does not stop the scan; only stopScanRunnable or
        // cancelDiscovery does that.
        searchTimeoutRunnable = new Runnable() {

            @Override
            public void run() {
                if (!ishavedevice)// 没有搜索到设备,超时
                    for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                        mListOnBleManagerListener.get(i).scanTimeOut();
                    }
            }
        };

        // Scan stop posted by scanLeDevice. It reports scanTimeOut only if no device was seen at
        // all, before any filtering, then stops the scan. It is posted before searchDevice posts
        // searchTimeoutRunnable with the same delay, so it runs first, and cancelDiscovery removes
        // searchTimeoutRunnable. A scan that saw devices, none of which matched the filter,
        // therefore ends with endScanDevice but no scanTimeOut.
        stopScanRunnable = new Runnable() {
            @Override
            public void run() {

                if (mDevices == null || mDevices.size() == 0)
                    for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                        mListOnBleManagerListener.get(i).scanTimeOut();
                    }
                cancelDiscovery();
            }
        };

        // The service is started and bound here, but its reference arrives later in mConn, so
        // connect called straight after init can still find no service and report
        // connectionFailed(false).
        this.mBtServiceIntent = new Intent(mContext, BleManagerControlService.class);
        startConnectBtService();
        // A new empty filter is passed, so the context registration receives exactly the actions
        // registerBluetooth adds.
        registerBluetooth(new IntentFilter());
        isScanning = false;

        Log.d(TAG, "acsUtility 1");
        if (mBtAdapter == null) {
            Log.d(TAG, "error,mBtAdapter == null");
        }
        // Returns true even when no adapter was found; callers learn that only from isEnabled
        // returning false.
        return true;
    }

    /**
     * Turns one raw scan result into a BlDevice, records its address in the seen list and hands it
     * to getDevice for filtering.
     */
    private void getBlDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BlDevice bleDevice = new BlDevice();
        bleDevice.deviceId = device.getAddress();
        bleDevice.name = device.getName();
        bleDevice.RSSI = rssi;
        BleBroadcastBean broadcastBean = ParsedAdUtils.parseData(scanRecord);
        // String concatenation turns a null field into the text "null", so these two fields always
        // hold a string.
        bleDevice.advertisData = "" + broadcastBean.manufacturer;
        bleDevice.advertisServiceUUIDs = "" + broadcastBean.uuids;
        bleDevice.serviceData = broadcastBean.serviceData;
        if (mDevices == null) {
            mDevices = new ArrayList<BlDevice>();
        }
        // Added before filtering, so a device the filter rejects is still skipped for the rest of
        // the scan, and stopScanRunnable counts it as seen.
        mDevices.add(bleDevice);
        getDevice(bleDevice);
    }

    /********************************************************************************
     * Function: 获取BleManager单例
     * Parameter: Context,BleManager需要的上下文环境
     * Return:
     *******************************************************************************/
    public static BleManager getInstance(Context context) {

        // The context is used only on the call that creates the instance; later calls return the
        // existing instance whatever context they pass.
        if (uniqueInstance == null) {
            uniqueInstance = new BleManager(context);
            mListOnBleManagerListener = new ArrayList<OnBleManagerListener>();
        }
        return uniqueInstance;
    }

    /********************************************************************************
     * Function: 开启并绑定蓝牙服务
     * Parameter:
     * Return: -1:系统版本不是4.3以上，int:启动服务结果
     *******************************************************************************/
    private synchronized int startConnectBtService() {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        // startService keeps the service running until stopService, apart from the binding;
        // bindService with BIND_AUTO_CREATE delivers the binder to mConn.
        mContext.startService(mBtServiceIntent);
        mContext.bindService(mBtServiceIntent, mConn, Context.BIND_AUTO_CREATE);
        // Returns 1 without checking whether the start or the bind succeeded.
        return 1;
    }

    /********************************************************************************
     * Function: 关闭BleManagerControlService服务
     * Parameter:
     * Return: -1:系统版本不是4.3以上，int:关闭服务结果
     *******************************************************************************/
    private int stopConnectBtService() {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        // Any exception, such as unbinding a connection that is not bound, is logged and 1 is
        // still returned.
        try {
            mContext.unbindService(mConn);
            mContext.stopService(mBtServiceIntent);
        } catch (Exception e) {
            Dbug.d("BleManager", "Exception:" + e.toString());
        }

        return 1;
    }

    /********************************************************************************
     * Function: 连接蓝牙设备
     * Parameter: address:要连接的地址
     * Return: -1:系统版本不是4.3以上，int:连接结果:
     *******************************************************************************/
    public int connect(String address) {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        try {
            if (mBluetoothLeService != null) {
                // Kept before the call so the target address is known while the service works on
                // it; the outcome arrives later as a broadcast that mReceiver turns into
                // connectionSuccess or connectionFailed.
                currentAdrress = address;
                mBluetoothLeService.connect(address);
            } else {
                Dbug.d("BleManager",
                        "mBluetoothLeService.connect  else mBluetoothLeService null");
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).connectionFailed(false);
                }
            }
        } catch (Exception e) {
            Dbug.d(getClass().getSimpleName(), "==connect==false==" + "Exception e==" + e);
        }
        // Returns 1 whether the connection was started, refused for lack of a service, or threw.
        return 1;
    }

    /********************************************************************************
     * Function: 断开蓝牙,传地址
     * Parameter: 地址
     * Return:
     */
    public int disconnect(String mac) {
        // The address is ignored; the service drops whatever connection it holds.
        return disconnect();
    }

    /********************************************************************************
     * Function: 断开蓝牙,不传地址
     * Parameter:
     * Return: -1:系统版本不是4.3以上，int:断开连接结果:
     *******************************************************************************/
    public int disconnect() {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        try {
            // Without a bound service there is nothing to drop, and the call still returns 1.
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
        } catch (Exception e) {
            Dbug.d("cancelConnectBt",
                    "=此异常可忽略,用于扫描前断开蓝牙色设备,以防外部调用没有断开蓝牙连接" + "==disconnect==" + "Exception==" + e);
        }

        return 1;
    }

    /********************************************************************************
     * Function: 关闭BleManager类操作,该方法需要在其他对外方法之后，或者是Activit的onDestroy中调用，
     * 关闭Service，释放资源，清空数据
     * Parameter:
     * Return: -1:系统版本不是4.3以上，int:结果
     *******************************************************************************/
    public int close() {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        Dbug.d("BleManager", "close");
        // The service is stopped and a running scan ended before relase(), which clears
        // mContext, mBtServiceIntent and mBtAdapter.
        // The receiver is not unregistered here, so call unregisterBluetooth before close while
        // mContext is still set.
        stopConnectBtService();
        if (isScanning) cancelDiscovery();
        relase();
        return 1;
    }

    /**
     * 释放资源
     */
    private void relase() {
        // After this, methods of this object that use the adapter or the context cannot be used
        // again; a new instance must be obtained through getInstance.
        mBtAdapter = null;
        uniqueInstance = null;
        mContext = null;
        mBluetoothLeService = null;
        mBtServiceIntent = null;
    }

    private final ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast works because the service is bound in this process and hands back its
            // LocalBinder.
            mBluetoothLeService = ((BleManagerControlService.LocalBinder) service).getService();
            // A failed initialize is only logged; the reference is kept, so later calls still
            // reach the service.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Called when the service connection is lost, not on unbindService; later calls then
            // behave as if no service were bound.
            mBluetoothLeService = null;
        }
    };

    public boolean isEnabled() {
        // Reports false rather than failing when init found no adapter or close cleared it.
        if (mBtAdapter != null) {
            return mBtAdapter.isEnabled();
        }
        return false;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean isDiscovery() {
        if (!mBtAdapter.isEnabled()) {
            // Bluetooth OFF
            return false;
        } else if (mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE) {
            return true;
        } else if (mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            return false;
        } else {
            return true;
        }
    }

    public boolean enable() {
        // enable and disable act on the adapter directly; the result only says whether the request
        // was accepted, and listeners hear of the new state through the STATE_ON and STATE_OFF
        // broadcasts.
        return mBtAdapter.enable();
    }

    public boolean disable() {
        return mBtAdapter.disable();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Messages sent through this handler reach each listener's cmdTimeTimeOut with their what
     * code.
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * One receiver serves two registrations: adapter broadcasts through the context and GATT
     * broadcasts through LocalBroadcastManager, so both must be undone by unregisterBluetooth.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read before the action is known; it is -1 when the intent carries no EXTRA_STATE,
            // which matches no case below.
            final int extraValue = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (extraValue) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth主动断开通知
                        for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                            mListOnBleManagerListener.get(i).bluetoothOff();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                            mListOnBleManagerListener.get(i).bluetoothOn();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    default:
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {

            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).startScanDevice();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).endScanDevice();
                }

            } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).connectionSuccess();
                }
                Dbug.d("BleManager", "====mReceiver=ACTION_GATT_CONNECTED=");
            } else if (action.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                Dbug.d("BleManager", "====mReceiver=ACTION_GATT_DISCONNECTED=");
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).disconnect(mBluetoothLeService.isHandDisconnect());
                }
                Dbug.d("==BleManager==", "是否手动断开:" + mBluetoothLeService.isHandDisconnect());

            } else if (action.equals("ACTION_GATT_CONNECT_FAILURE")) {
                Dbug.d("BleManager", "====mReceiver=ACTION_GATT_CONNECT_FAILURE=");
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    // false marks a plain failure; the time-out action below passes true to the
                    // same callback.
                    mListOnBleManagerListener.get(i).connectionFailed(false);
                }
                Dbug.d("==BleManager==", "连接失败==");
            } else if (action.equals("ACTION_GATT_CONNECT_FAILURE_TIME_OUT")) {
                Dbug.d("BleManager", "====mReceiver=ACTION_GATT_CONNECT_FAILURE_TIME_OUT=");
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).connectionFailed(true);
                }
                Dbug.d("==BleManager==", "连接超时==");
            } else if (action.equals("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")) {
                final byte[] mData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                final String uuidService = intent.getStringExtra("UUID_SERVICE");
                final String uuidCharacteristic = intent.getStringExtra("UUID_CHARACTERISTIC");
                final String deviceMac = intent.getStringExtra("DEVICE_MAC");
                // Packs one data event for listeners: index 0 is the payload as hex, 1 the service
                // UUID, 2 the characteristic UUID and 3 the device address, as read from the
                // intent extras.
                final String[] data = new String[4];
                data[0] = TypeConvert.bytesToHexString(mData);
                data[1] = uuidService;
                data[2] = uuidCharacteristic;
                data[3] = deviceMac;
                Dbug.d("==BleManager==", "收到数据==" + TypeConvert.bytesToHexString(mData));
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).getData(data);
                }
            }
        }
    };

    public BluetoothAdapter.LeScanCallback mLeScanCallback;

    /*******************************************************************************
     * Function: 解析收到的数据并发送广播
     * Parameter:
     * Return:
     ******************************************************************************/
    private void dealWithReturnData(byte[] mData) {
        if (mData != null && mData.length > 0) {
            String result = CmdUtls.deCode(mData);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data1", TypeConvert.bytesToHexString(mData));
            intent.putExtra("data2", result);
            intent.putExtra("data3", "data3");
            intent.setAction("com.example.sayhi");
            mContext.sendBroadcast(intent);// 发送广播
            for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                mListOnBleManagerListener.get(i).getData(result);
            }

        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("data1", "null");
            intent.putExtra("data2", "null");
            intent.setAction("com.example.sayhi2");
            mContext.sendBroadcast(intent);// 发送广播
        }

    }

    /*******************************************************************************
     * Function: 注册广播
     * Parameter:
     * Return:
     ******************************************************************************/
    public void registerBluetooth(IntentFilter filter) {
        Log.i(TAG, "registerBluetooth()");

        // Adapter actions go into the caller's filter, so any actions the caller already put there
        // are received by mReceiver as well.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The service sends its GATT actions in this process only, so no other app can send them.
        IntentFilter gattFilter = new IntentFilter();
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        gattFilter.addAction("ACTION_GATT_CONNECT_FAILURE");
        gattFilter.addAction("ACTION_GATT_CONNECT_FAILURE_TIME_OUT");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        gattFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, gattFilter);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Not exported where the system allows it: system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    /********************************************************************************
     * Function: 注销广播
     * Parameter:
     * Return:
     *******************************************************************************/
    public void unregisterBluetooth() {
        try {
            // Both registrations from registerBluetooth are undone here; unregistering a receiver
            // that is not registered throws, which is caught and logged.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Dbug.d("BleManager", "Exception:" + e.toString());
        }
    }

    /*******************************************************************************
     * Function: 搜索ble设备
     * Parameter:
     * Return: true,发起扫描成功,false,发起扫描失败
     ******************************************************************************/
    public boolean searchDevice() {
        // Clears the seen list, so devices found in an earlier scan are reported again.
        mDevices = null;
        if (isScanning)
            return false;
        for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
            mListOnBleManagerListener.get(i).startScanDevice();
        }
        ishavedevice = false;// 设置找到设备默认为false
        // With service UUIDs configured, the system reports only advertisers listing those
        // services; otherwise every advertiser is reported.
        if (BleConfig.getInstance().getServiceUuids() != null)
            mBtAdapter.startLeScan(BleConfig.getInstance().getServiceUuids(), mLeScanCallback);
        else {
            mBtAdapter.startLeScan(mLeScanCallback);
        }
        // The delay is the configured scan timeout, which postDelayed reads in milliseconds.
        getHandler().postDelayed(searchTimeoutRunnable, BleConfig.getInstance().getScanTimeout());
        isScanning = true;
        return true;
    }

    /**
     * 开始扫描
     */
    public int scanLeDevice(boolean enable) {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        if (enable) {
            // Any open connection is dropped before scanning; with no service bound this does
            // nothing.
            disconnect();// 搜索设备先断开连接
            // 设置超时时间
            getHandler().postDelayed(stopScanRunnable,
                    BleConfig.getInstance().getScanTimeout());
            searchDevice();
        } else {
            cancelDiscovery();
        }
        return 1;
    }

    /**
     * 停止扫描
     *
     * @return boolean
     */
    public boolean cancelDiscovery() {
        // Removing both pending runnables keeps a finished scan from later reporting scanTimeOut
        // or stopping a newer scan.
        mHandler.removeCallbacks(stopScanRunnable);
        mHandler.removeCallbacks(searchTimeoutRunnable);
        isScanning = false;
        mBtAdapter.stopLeScan(mLeScanCallback);
        // endScanDevice is sent on every call, even when no scan was running.
        for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
            mListOnBleManagerListener.get(i).endScanDevice();
        }
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Uses mContext, so this works only on 4.3 and above, once the constructor has kept the
        // context.
        final BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    /********************************************************************************
     * Function: 设备是否已经扫描到
     * Parameter:
     * Return:
     *******************************************************************************/
    public boolean checkAddressExist(BlDevice paramDevice) {

        // Null before the first result of a scan arrives, meaning nothing has been seen yet.
        if (mDevices == null)
            return false;
        for (BlDevice device : mDevices) {
            // Linear search by address, so the cost grows with the number of devices seen in this
            // scan.
            if (device.deviceId.equals(paramDevice.deviceId)) {
                return true;
            }
        }

        return false;
    }

    /********************************************************************************
     * Function: 获取已配对的蓝牙设备
     * Parameter:
     * Return:
     *******************************************************************************/
    public List<BluetoothDevice> getBondDevices() {
        mBtAdapter.getState();
        Set<BluetoothDevice> set = mBtAdapter.getBondedDevices();
        List<BluetoothDevice> bondDevices = new ArrayList<BluetoothDevice>();
        // Returns null, not an empty list, when nothing is bonded, so callers must check for null.
        if (set.size() == 0)
            return null;
        Iterator<BluetoothDevice> deviceIt = set.iterator();
        while (deviceIt.hasNext()) {
            bondDevices.add(deviceIt.next());
        }
        return bondDevices;
    }

    /********************************************************************************
     * 处理搜索到的设备,取决与业务逻辑
     *******************************************************************************/
    public int getDevice(BlDevice mDevice) {
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return -1;
        }
        // Above 4.3 every path returns 1, matched or not; listeners learn of a match only through
        // searchBleDevice.
        if (mDevice != null) {
            Dbug.d("BleManager==getDevice", "搜索到设备,开始过滤:" + mDevice.name);
            // No address and no names configured: every scanned device is passed on to listeners.
            if (TextUtils.isEmpty(BleConfig.getInstance().getmDeviceMac())
                    && (null == BleConfig.getInstance().getmDeviceNames()
                    || BleConfig.getInstance().getmDeviceNames().length < 1)) {
                // 不过滤设备名称，添加所有设备
                ishavedevice = true;
                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                    mListOnBleManagerListener.get(i).searchBleDevice(mDevice);
                }
                return 1;
            } else {
                // 按地址,绑定外设
                if (!TextUtils.isEmpty(BleConfig.getInstance().getmDeviceMac())) {

                    // A configured address takes precedence: names are then ignored, and only a
                    // device whose address equals it exactly, case included, is reported.
                    if (BleConfig.getInstance().getmDeviceMac().equals(mDevice.deviceId)) {
                        ishavedevice = true;
                        // 外设地址是绑定设备的地址，添加设备到设备列表
                        for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                            // 将新添加的设备通知调用者
                            mListOnBleManagerListener.get(i).searchBleDevice(mDevice);
                        }
                    }
                    return 1;
                } else {
                    // 按名称过滤
                    if (BleConfig.getInstance().getmDeviceNames() == null
                            || BleConfig.getInstance().getmDeviceNames().length <= 0) {
                        return 1;
                    }
                    // Each matching entry reports the device again, so a name listed twice leads
                    // to two searchBleDevice calls for one device.
                    for (String name : BleConfig.getInstance().getmDeviceNames()) {
                        if (BleConfig.getInstance().ismFuzzy()) {
                            // Matches when the configured name contains the advertised name: with
                            // "Scale-Pro" configured, a device named "Scale" matches, but one
                            // named "Scale-Pro-2" does not; a device with no name is skipped.
                            if (mDevice.name != null && name.contains(mDevice.name)) {// 模糊过滤
                                ishavedevice = true;
                                // 设备名称匹配，通知调用者
                                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                                    // 将新添加的设备通知调用者
                                    mListOnBleManagerListener.get(i).searchBleDevice(mDevice);
                                }
                            }

                        } else {
                            // A device without a name never matches, since equalsIgnoreCase
                            // returns false for null; "SCALE" configured matches a device named
                            // "scale".
                            if (name.equalsIgnoreCase(mDevice.name)) {// 不区分大小写,精确过滤
                                ishavedevice = true;
                                // 设备名称匹配，通知调用者
                                for (int i = 0; i < mListOnBleManagerListener.size(); i++) {
                                    // 将新添加的设备通知调用者
                                    mListOnBleManagerListener.get(i).searchBleDevice(mDevice);
                                }
                            }
                        }
                    }
                    return 1;
                }
            }
        }

        return 1;
    }

    public void addOnBleManagerListener(OnBleManagerListener mOnBleManagerListener) {
        // Ignored while the list is null, before the first getInstance, and for a listener already
        // present, so each listener is called once per event.
        if (mListOnBleManagerListener != null && !mListOnBleManagerListener.contains(mOnBleManagerListener)) {
            mListOnBleManagerListener.add(mOnBleManagerListener);
        }
    }

    public void removeOnBleManagerListener(OnBleManagerListener mOnBleManagerListener) {
        // The list is left unchanged when the listener was never added.
        if (mListOnBleManagerListener != null && mListOnBleManagerListener.contains(mOnBleManagerListener)) {
            mListOnBleManagerListener.remove(mOnBleManagerListener);
        }
    }

    /**
     * 判断蓝牙开关是否打开且未在搜索
     */
    public boolean isBluetoothOpen() {
        // False when there is no adapter, when it is off, or while it is discovering.
        if (null != mBtAdapter && mBtAdapter.isEnabled() && !mBtAdapter.isDiscovering()) {
            return true;
        }
        return false;
    }

    /**
     * 当前系统是否支持BLE
     *
     * @return boolean
     */
    public boolean isSurportBle() {
        // Decided by the OS version alone; the hardware is not checked.
        if (VersionTool.isUnder4_3()) {// 小于4.3不能用蓝牙4.0
            return false;
        }
        return true;
    }

    /**
     * 获取当前已连接的设备
     *
     * @return List<BluetoothDevice>
     */
    public List<BluetoothDevice> getConnectedDevices() {
        // These three forward straight to the bound service and rely on mConn having delivered it.
        return mBluetoothLeService.getConnectedDevices();
    }

    public List<BluetoothGattService> getBluetoothGattServices() {
        return mBluetoothLeService.getSupportedGattServices();
    }

    public List<BluetoothGattCharacteristic> getBluetoothCharacteristics(UUID serviceUUID) {
        return mBluetoothLeService.getBluetoothCharacteristics(serviceUUID);
    }

    /**
     * 以下为数据传送
     *
     * @param bluetoothGattCharacteristic BluetoothGattCharacteristic
     * @return boolean
     */
    // 读取BluetoothCharacteristic的值。
    public boolean readBLECharacteristicValue(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        boolean success = false;
        // False when no service is bound or the service reports that the read failed.
        if ((mBluetoothLeService != null) && mBluetoothLeService.readBLECharacteristicValue(bluetoothGattCharacteristic)) {
            success = true;
        }
        return success;
    }

    // 往BluetoothCharacteristic写值。
    public boolean writeBLECharacteristicValue(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {
        boolean success = false;
        // False when no service is bound or the service reports that the write failed.
        if ((mBluetoothLeService != null) && mBluetoothLeService.writeBLECharacteristicValue(bluetoothGattCharacteristic, data)) {
            success = true;
        }
        return success;
    }

    // 启用BluetoothCharacteristic的Notification。
    public boolean enableCharacteristicNotify(BluetoothGattCharacteristic notifyCharacteristic) {
        boolean successNotifycation = false, successIndicator = false;
        if ((mBluetoothLeService == null) || (notifyCharacteristic == null)) {
            return false;
        }
        // PROPERTY_NOTIFY is 0x10 and PROPERTY_INDICATE 0x20: properties 0x30 enable both modes,
        // 0x10 only notifications, and a characteristic with neither bit returns false without
        // calling the service.
        if (notifyCharacteristic != null && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            successNotifycation = mBluetoothLeService.enableCharacteristicNotify(notifyCharacteristic);
        }
        if (notifyCharacteristic != null && (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            successIndicator = mBluetoothLeService.enableCharacteristicIndicate(notifyCharacteristic);
        }
        // True when either mode was enabled, so a failure of one is hidden when the other
        // succeeds.
        return successNotifycation || successIndicator;
    }

    // 禁用BluetoothCharacteristic的Notification。
    public boolean disableCharacteristicNotify(BluetoothGattCharacteristic notifyCharacteristic) {
        boolean success = false;
        if ((mBluetoothLeService != null) && (notifyCharacteristic != null)) {
            // Disabling is a single service call, whichever of notify or indicate the
            // characteristic supports.
            success = mBluetoothLeService.disableCharacteristicNotify(notifyCharacteristic);
        }
        return success;
    }
}
