/*
 * Keeps one GATT link at a time and reports on it only through local broadcasts. connect closes
 * any old link and starts connectGatt with a timeout posted on mHandler. Every connection-state
 * event is moved to the main thread before onConnectionState sorts it into connected, dropped or
 * failed. The timeout and retry Runnables, the retry counter and the flags are shared by those
 * paths. Read, write and notify act on the current mBluetoothGatt and return false when there is
 * none. Read values and notifications come back as ACTION_DATA_AVAILABLE broadcasts.
 */
package com.belverio.bl.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.bl.ble.common.utils.Dbug;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT link for BleManager, which binds it, and tells BleManager what happens through
 * the local (in-process) broadcasts that BleManager.mReceiver reads. A failed connection is
 * tried again BleConfig.getConnectRetryCount() times, getConnectRetryInterval() ms apart; an
 * attempt that gets no answer within getConnectTimeOut() ms is given up.
 */
public class BleManagerControlService extends Service {

    private static final String TAG = "BleManagerControlService";
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_CONNECT_FAILURE = "ACTION_GATT_CONNECT_FAILURE";
    public final static String ACTION_GATT_CONNECT_FAILURE_TIME_OUT = "ACTION_GATT_CONNECT_FAILURE_TIME_OUT";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * setNotification writes the on or off value to this descriptor on the chosen characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler that carries the connect timeout, the retry and the connection events;
     * stopConnecting and onDestroy remove what it still holds.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mAddress;
    /**
     * mConnected is true from a successful connection event until closeGatt and decides whether a
     * later non-connected event is a drop or a failed attempt. mHandDisconnect is set only by
     * disconnect and cleared by connect.
     */
    private boolean mConnected, mHandDisconnect;
    /**
     * Retries used by the current connect: connect resets it to 0, and each failed attempt adds
     * one until it reaches the configured retry count.
     */
    private int mRetries;

    public class LocalBinder extends Binder {
        public BleManagerControlService getService() {
            return BleManagerControlService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops a pending timeout or retry first, so neither can start a new connectGatt on a
        // service being destroyed.
        mHandler.removeCallbacksAndMessages(null);
        closeGatt();
        super.onDestroy();
    }

    /**
     * Takes the BluetoothManager and its adapter; false when there is none.
     */
    public boolean initialize() {
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // Needs initialize to have found an adapter; otherwise it returns false and changes
        // nothing.
        if (mBluetoothAdapter == null || address == null) return false;
        // Cancels a timeout or retry left from an earlier connect and closes its gatt, so there is
        // one link and one pending timeout at a time.
        stopConnecting();
        closeGatt();
        mAddress = address;
        mRetries = 0;
        mHandDisconnect = false;
        return connectGatt();
    }

    private boolean connectGatt() {
        // Posted before connectGatt, once for each attempt; a retry posts a fresh one, so each
        // attempt gets the full getConnectTimeOut() ms.
        mHandler.postDelayed(mConnectTimeout, BleConfig.getInstance().getConnectTimeOut());
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress);
        // autoConnect false asks for a direct connection. The return only says whether the request
        // was made; the outcome comes later through mGattCallback.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    private void closeGatt() {
        // Cleared first, so the timeout Runnable and the next state event both see the link as
        // gone.
        mConnected = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Ends the current connection; isHandDisconnect() then tells that it was asked for.
     */
    public void disconnect() {
        mHandDisconnect = true;
        stopConnecting();
        // Once connected, the state event that follows closes the gatt and broadcasts
        // ACTION_GATT_DISCONNECTED, and a receiver can then read isHandDisconnect().
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public boolean isHandDisconnect() {
        return mHandDisconnect;
    }

    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the link is up.
            if (mConnected) return;
            stopConnecting();
            closeGatt();
            // Unlike the failure path in onConnectionState, a timeout never retries: the attempt
            // ends here with its own action.
            broadcast(new Intent(ACTION_GATT_CONNECT_FAILURE_TIME_OUT));
        }
    };

    private final Runnable mRetry = new Runnable() {
        @Override
        public void run() {
            // Reuses mAddress and leaves mRetries as it is, which is how each retry counts toward
            // the limit.
            connectGatt();
        }
    };

    private void stopConnecting() {
        mHandler.removeCallbacks(mConnectTimeout);
        mHandler.removeCallbacks(mRetry);
    }

    private void onConnectionState(BluetoothGatt gatt, int status, int newState) {
        // The event may come before connectGatt has returned this gatt.
        mBluetoothGatt = gatt;
        // Both values must match; a connected state with a non-success status falls through to the
        // branches below.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            mConnected = true;
            mHandler.removeCallbacks(mConnectTimeout);
            broadcast(new Intent(ACTION_GATT_CONNECTED));
            // Discovery starts after the connected broadcast; ACTION_GATT_SERVICES_DISCOVERED
            // follows from onServicesDiscovered if it succeeds.
            gatt.discoverServices();
        } else if (mConnected) {
            closeGatt();
            broadcast(new Intent(ACTION_GATT_DISCONNECTED));
        } else {
            // A failed attempt. With a retry count of 2, the first failure posts retry 1 and the
            // second posts retry 2. The third sees 2 < 2 false and broadcasts
            // ACTION_GATT_CONNECT_FAILURE, three attempts in all.
            mHandler.removeCallbacks(mConnectTimeout);
            closeGatt();
            if (mRetries < BleConfig.getInstance().getConnectRetryCount()) {
                mRetries++;
                Dbug.d(TAG, "connect failed, status " + status + ", retry " + mRetries);
                mHandler.postDelayed(mRetry, BleConfig.getInstance().getConnectRetryInterval());
            } else {
                broadcast(new Intent(ACTION_GATT_CONNECT_FAILURE));
            }
        }
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager delivers to receivers registered in this process, on the main
        // thread, after sendBroadcast returns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, value);
        // The extras name the service, characteristic and device, so a receiver can tell which
        // value this is.
        intent.putExtra("UUID_SERVICE", characteristic.getService().getUuid().toString());
        intent.putExtra("UUID_CHARACTERISTIC", characteristic.getUuid().toString());
        intent.putExtra("DEVICE_MAC", gatt.getDevice().getAddress());
        broadcast(intent);
    }

    /** GATT events arrive on a binder thread; they are handled on the main thread. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast; a failed one sends nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older callback form: it passes the characteristic's stored value to the newer
            // overload, so whichever form the platform calls, the data is broadcast once.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastData(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Same pattern as the read: the older form takes the value stored on the
            // characteristic.
            broadcastData(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            broadcastData(gatt, characteristic, value);
        }
    };

    private void runOnMain(Runnable r) {
        // Runs at once when already on the main thread; otherwise it posts to mHandler, so the
        // events are handled in arrival order there.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mHandler.post(r);
    }

    public List<BluetoothDevice> getConnectedDevices() {
        // Needs initialize to have set mBluetoothManager; it lists every GATT device the system
        // has connected, not only this service's link.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Empty until service discovery has finished.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * That service's characteristics; null when the service is absent.
     */
    public List<BluetoothGattCharacteristic> getBluetoothCharacteristics(UUID serviceUuid) {
        if (mBluetoothGatt == null) return null;
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristics();
    }

    public boolean readBLECharacteristicValue(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && characteristic != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeBLECharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null || characteristic == null) return false;
        // The value is stored on the characteristic object and sent from there by
        // writeCharacteristic; false means the write could not be started.
        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean enableCharacteristicNotify(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean enableCharacteristicIndicate(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public boolean disableCharacteristicNotify(BluetoothGattCharacteristic characteristic) {
        return setNotification(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /** Turns the characteristic's notifications on or off and writes its client configuration. */
    private boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        // Notifications are switched on locally first; the peripheral starts sending only once the
        // descriptor write below reaches it.
        if (mBluetoothGatt == null || characteristic == null
                || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the configuration descriptor this returns false, after the local switch has
        // already been made.
        if (descriptor == null) return false;
        descriptor.setValue(value);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }
}
