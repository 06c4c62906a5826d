/*
 * Holds one device's GATT connection and matches each asynchronous GATT answer to the caller's
 * callback. connect starts a link, and a failed attempt is retried up to the manager's reconnect
 * count. The link counts as connected only once service discovery succeeds, which is also when it
 * joins the manager's MultipleBluetoothController. Reads, packet-by-packet writes and notification
 * setup are each stored in pending under a kind-plus-characteristic key, with a timeout. The GATT
 * callback hands its work to the main thread, where it takes the operation out again by that key,
 * and a later operation under the same key fails the earlier one.
 */
package com.fennovel.ble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.belverio.bl.ble.common.utils.Dbug;
import com.fennovel.ble.BleManager;
import com.fennovel.ble.callback.BleGattCallback;
import com.fennovel.ble.callback.BleNotifyCallback;
import com.fennovel.ble.callback.BleReadCallback;
import com.fennovel.ble.callback.BleWriteCallback;
import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.exception.BleException;
import com.fennovel.ble.exception.OtherException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One device's GATT link and the callbacks waiting on it. Every GATT event is handed to the main
 * thread, and BleManager calls in on the main thread, so all state here is the main thread's.
 */
public class BleBluetooth {

    private static final String TAG = "BleBluetooth";
    /**
     * Descriptor that is written with the enable or disable value to switch a characteristic's
     * notifications on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Largest packet a split write sends, so a 45-byte value goes out as 20, 20 and 5 bytes.
     */
    private static final int PACKET_SIZE = 20;

    private final BleManager bleManager;
    private final BleDevice bleDevice;
    /**
     * Runs the operation timeouts and the delayed reconnect attempts on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by every connect attempt and every connection-state event, and null only before the
     * first connect.
     */
    private BluetoothGatt bluetoothGatt;
    private BleGattCallback connectCallback;
    /**
     * connected turns true when service discovery succeeds and false in close. activeDisconnect is
     * set by disconnect, cleared by each connect attempt, and tells onDisConnected whether the
     * caller ended the link.
     */
    private boolean connected, activeDisconnect;
    /**
     * Reconnect attempts made since the last connect call.
     */
    private int retries;
    /** Operations awaiting their answer, by kind and characteristic, with their timeouts. */
    private final Map<String, Object> pending = new HashMap<>();
    /**
     * Timeout runnable for each key in pending, kept so that end can cancel it when the answer
     * comes first.
     */
    private final Map<String, Runnable> timeouts = new HashMap<>();
    /**
     * Notification listeners by characteristic UUID, added only once the descriptor write is
     * confirmed; the service is not part of the key.
     */
    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();

    /** A write in packets: the next packet goes once the one before it is confirmed. */
    private static class Write {
        final BluetoothGattCharacteristic characteristic;
        final byte[][] packets;
        final BleWriteCallback callback;
        /**
         * Packets confirmed so far, which is also the index of the next packet to send.
         */
        int written;

        Write(BluetoothGattCharacteristic characteristic, byte[][] packets, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }
    }

    public BleBluetooth(BleManager bleManager, BleDevice bleDevice) {
        this.bleManager = bleManager;
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Resets the retry count, so each call gets the full number of reconnect attempts.
     */
    public void connect(BleGattCallback callback) {
        connectCallback = callback;
        retries = 0;
        connectGatt();
    }

    private void connectGatt() {
        activeDisconnect = false;
        // Passes autoConnect false, asking for a direct connection; a refused attempt comes back
        // through onConnectionStateChange and leads to connectFailed.
        bluetoothGatt = bleDevice.getDevice().connectGatt(bleManager.getContext(), false, coreGattCallback);
    }

    /**
     * Ends the link by hand; the callback's onDisConnected says so.
     */
    public void disconnect() {
        // Set before disconnecting because the resulting state event reports onDisConnected with
        // this flag; the cleanup happens in that event, not here.
        activeDisconnect = true;
        if (bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    /**
     * Releases the link without a callback, failing whatever still waits on it.
     */
    public void close() {
        // Cleared first, so a later state event is not taken as the end of an established link.
        connected = false;
        if (bluetoothGatt != null) bluetoothGatt.close();
        // Every operation still waiting fails with this reason, and its timeout is cancelled.
        failPending("device disconnected");
        notifyCallbacks.clear();
    }

    private void connectFailed(BluetoothGatt gatt, String why) {
        // Each failed attempt's GATT object is closed before a retry opens a new one.
        gatt.close();
        // With a reconnect count of 2 there are three attempts in all, the first and two retries
        // each after the reconnect interval; onConnectFail runs only after the last one fails.
        if (retries < bleManager.getReConnectCount()) {
            retries++;
            Dbug.d(TAG, "connect failed (" + why + "), retry " + retries);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectGatt();
                }
            }, bleManager.getReConnectInterval());
        } else {
            connectCallback.onConnectFail(bleDevice, new OtherException(why));
        }
    }

    private void onConnectionState(BluetoothGatt gatt, int status, int newState) {
        // Keeps the object the event came from, which after a retry is the newest attempt's.
        bluetoothGatt = gatt;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A repeated connected event on a link already set up is ignored; otherwise discovery
            // must start, or the attempt counts as failed.
            if (!connected && !gatt.discoverServices()) {
                connectFailed(gatt, "service discovery not started");
            }
        } else if (connected) {
            // An established link ended.
            close();
            // Leaves the controller before the caller hears, so inside onDisConnected the device
            // no longer counts as connected.
            bleManager.getMultipleBluetoothController().removeBleBluetooth(this);
            connectCallback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
        } else {
            // A failure or disconnection before discovery finished counts as a failed attempt and
            // may be retried.
            connectFailed(gatt, "connect failed, GATT status " + status);
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Discovery results that arrive after the link is set up change nothing.
        if (connected) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(gatt, "service discovery failed, GATT status " + status);
            return;
        }
        // Only here does the link count as connected and join the controller, so the caller can
        // use the services as soon as onConnectSuccess runs.
        connected = true;
        bleManager.getMultipleBluetoothController().addBleBluetooth(this);
        connectCallback.onConnectSuccess(bleDevice, gatt, status);
    }

    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
        // Any missing piece yields null, which the callers report as a not-found failure.
        if (bluetoothGatt == null || serviceUuid == null || characteristicUuid == null) return null;
        try {
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void read(String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onReadFailure(notFound(serviceUuid, characteristicUuid));
            return;
        }
        // Only one read per characteristic can wait at a time; a second read of the same
        // characteristic fails the first.
        String key = "read" + characteristic.getUuid();
        begin(key, callback);
        // If the platform refuses to start the read, the callback fails at once and the timeout is
        // cancelled.
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            finish(key, new OtherException("read not started"));
        }
    }

    public void write(String serviceUuid, String characteristicUuid, byte[] data, boolean split,
                      BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(notFound(serviceUuid, characteristicUuid));
            return;
        }
        // An empty value would make zero packets, so it is refused here.
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new OtherException("no data to write"));
            return;
        }
        // Without split, the whole value is one packet.
        int size = split ? PACKET_SIZE : data.length;
        // Ceiling division: 45 bytes in 20-byte packets gives (45 + 19) / 20 = 3 packets, the last
        // holding bytes 40 to 44.
        byte[][] packets = new byte[(data.length + size - 1) / size][];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
        }
        // Only the first packet is sent here; onWrite sends each following packet after the one
        // before it is confirmed.
        writeNext(new Write(characteristic, packets, callback));
    }

    private void writeNext(Write write) {
        String key = "write" + write.characteristic.getUuid();
        // When called from onWrite, end has already removed this write's entry, so begin finds
        // nothing to overtake and only starts a fresh timeout for the next packet.
        begin(key, write);
        write.characteristic.setValue(write.packets[write.written]);
        // A packet the platform refuses to start fails the whole write, and the later packets are
        // not sent.
        if (!bluetoothGatt.writeCharacteristic(write.characteristic)) {
            finish(key, new OtherException("write not started"));
        }
    }

    public void notify(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onNotifyFailure(notFound(serviceUuid, characteristicUuid));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Notifications are switched on locally first; without the configuration descriptor the
        // device cannot be asked to send, so the call fails.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            callback.onNotifyFailure(new OtherException("notification not enabled for " + characteristicUuid));
            return;
        }
        String key = "notify" + characteristic.getUuid();
        // The listener waits in pending until the descriptor write is confirmed, and only then
        // starts receiving changes.
        begin(key, callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            finish(key, new OtherException("client configuration not written"));
        }
    }

    public boolean stopNotify(String serviceUuid, String characteristicUuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) return false;
        // The listener is removed first, so no further changes reach it whether or not the steps
        // below start.
        notifyCallbacks.remove(characteristic.getUuid());
        boolean stopped = bluetoothGatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // The result is true only if both the local switch-off and the descriptor write were
            // started; with no descriptor it is the local result alone.
            stopped &= bluetoothGatt.writeDescriptor(descriptor);
        }
        return stopped;
    }

    private static BleException notFound(String serviceUuid, String characteristicUuid) {
        return new OtherException("characteristic " + characteristicUuid + " of service " + serviceUuid + " not found");
    }

    /**
     * Registers an operation and fails it if no answer comes within the operate timeout; one still
     * waiting under the same key fails first.
     */
    private void begin(final String key, Object operation) {
        // Fails any earlier operation under the same key before replacing it, so that callback is
        // told rather than dropped.
        finish(key, new OtherException("overtaken by another operation on the characteristic"));
        pending.put(key, operation);
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                finish(key, new OtherException("no answer within " + bleManager.getOperateTimeout() + " ms"));
            }
        };
        timeouts.put(key, timeout);
        // With an operate timeout of 1000 ms, an unanswered read started at 400 ms fails at 1400
        // ms.
        mainHandler.postDelayed(timeout, bleManager.getOperateTimeout());
    }

    /** Takes the operation waiting under key, or null, and cancels its timeout. */
    private Object end(String key) {
        Runnable timeout = timeouts.remove(key);
        if (timeout != null) mainHandler.removeCallbacks(timeout);
        // Removing the entry here makes a late answer, or a timeout for an operation already
        // answered, find nothing and do nothing.
        return pending.remove(key);
    }

    private void finish(String key, BleException exception) {
        Object operation = end(key);
        // Dispatches on what was stored: a Write carries its callback inside, and an absent key
        // reports nothing.
        if (operation instanceof BleReadCallback) {
            ((BleReadCallback) operation).onReadFailure(exception);
        } else if (operation instanceof Write) {
            ((Write) operation).callback.onWriteFailure(exception);
        } else if (operation instanceof BleNotifyCallback) {
            ((BleNotifyCallback) operation).onNotifyFailure(exception);
        }
    }

    private void failPending(String why) {
        // Iterates over a copy because finish removes each key from pending.
        for (String key : new ArrayList<>(pending.keySet())) {
            finish(key, new OtherException(why));
        }
    }

    private void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Null means the read already timed out or was overtaken, so the late answer is dropped.
        Object callback = end("read" + characteristic.getUuid());
        if (callback == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            ((BleReadCallback) callback).onReadSuccess(value);
        } else {
            ((BleReadCallback) callback).onReadFailure(new OtherException("read failed, GATT status " + status));
        }
    }

    private void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        Write write = (Write) end("write" + characteristic.getUuid());
        if (write == null) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            write.callback.onWriteFailure(new OtherException("write failed, GATT status " + status));
            return;
        }
        // Counts the confirmed packet before reporting, so a 3-packet write reports 1/3, 2/3 and
        // 3/3, each with the packet just confirmed.
        write.written++;
        write.callback.onWriteSuccess(write.written, write.packets.length, write.packets[write.written - 1]);
        // After the last packet nothing more is sent and no timeout remains.
        if (write.written < write.packets.length) writeNext(write);
    }

    private void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        BleNotifyCallback callback = (BleNotifyCallback) end("notify" + uuid);
        if (callback == null) return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Registered only on success, so a failed enable leaves no listener behind.
            notifyCallbacks.put(uuid, callback);
            callback.onNotifySuccess();
        } else {
            callback.onNotifyFailure(new OtherException("client configuration not written, GATT status " + status));
        }
    }

    private void onChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Changes for characteristics with no confirmed listener are dropped.
        BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
        if (callback != null) callback.onCharacteristicChanged(value);
    }

    /**
     * Platform callbacks arrive off the main thread; each one passes its work to
     * bleManager.runOnMainThread so that pending, timeouts and notifyCallbacks are handled there.
     */
    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BleBluetooth.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // This older callback form carries no value, so it reads the characteristic's value
            // and forwards it to the newer form.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final byte[] value, final int status) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onRead(characteristic, value, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onWrite(characteristic, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BleBluetooth.this.onDescriptorWrite(descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Clones the value so the runnable keeps these bytes even if the characteristic's
            // value changes before it runs.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue().clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            bleManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onChanged(characteristic, value);
                }
            });
        }
    };
}
