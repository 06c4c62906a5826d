/*
 * Drives the library end to end against Robolectric's Bluetooth shadows. It marks BLE as present
 * and on and builds a fake lock with one service, one characteristic and a client configuration
 * descriptor. It then scans, connects, writes, reads, turns on notifications, fakes one
 * notification and disconnects, printing each callback. Robolectric's main looper is paused, so
 * each step that hands work to it is followed by idle, which runs what is due. The connection
 * interceptor plays the peripheral's side and keeps the gatt in link, so the closing notification
 * can be pushed through that gatt's callback.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.Ble;
import com.fennovel.ble.callback.BleGattCallback;
import com.fennovel.ble.callback.BleNotifyCallback;
import com.fennovel.ble.callback.BleReadCallback;
import com.fennovel.ble.callback.BleScanCallback;
import com.fennovel.ble.callback.BleWriteCallback;
import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.exception.BleException;
import com.fennovel.ble.scan.BleScanRuleConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * The library at work, with Robolectric as the phone: its Bluetooth shadows stand in for the
 * adapter and for one peripheral, a lock. Not a test: it asserts nothing and prints what each
 * callback gave. Run: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    /**
     * The lock's MAC, used by getRemoteDevice, the interceptor and every library call, so they all
     * refer to the one shadow device.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor UUID, attached to the characteristic below so
     * that turning on notifications has a descriptor to write.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static void print(String callback, Object what) {
        System.out.println(callback + ": " + what);
    }

    /**
     * Moves the paused main looper's clock ahead by ms and runs each task that falls due, so
     * delayed work such as the scan timeout fires; idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() {
        // Android's part: BLE present and on, permissions granted.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);

        // The peripheral's part: a lock with one readable, writable, notifying characteristic.
        BluetoothDevice lock = adapter.getRemoteDevice(MAC);
        shadowOf(lock).setName("Lock-1");
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        value.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(value);
        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the gatt out of the interceptor for the notification at the end.
        BluetoothGatt[] link = new BluetoothGatt[1];
        // Runs when connectGatt is called on this device: it gives the gatt the service to
        // discover, lets notifications on the characteristic be enabled and reports the link as
        // connected, so a connection succeeds with no real peripheral.
        shadowOf(lock).setGattConnectionInterceptor(gatt -> {
            link[0] = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(value);
            shadowOf(gatt).notifyConnection(MAC);
        });

        // The library.
        Ble ble = Ble.getManager();
        print("init", ble.init(app));
        ble.enableLog(false).setOperateTimeout(3000);
        // The 2000 ms scan timeout matches idle(2000) below, so the scan ends and onScanFinished
        // prints within that idle.
        ble.initScanRule(new BleScanRuleConfig().setDeviceName(true, "Lock").setScanTimeOut(2000));
        ble.scan(new BleScanCallback() {
            public void onLeScan(BleDevice device) { print("onLeScan", device.getName() + " " + device.getMac()); }
            public void onScanFinished(List<BleDevice> found) { print("onScanFinished", found.size() + " device(s)"); }
        });
        // Uses the one LE scan callback the scan above registered, standing in for one
        // advertisement received at -48 dBm.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(lock, -48, new byte[]{2, 0x01, 0x06}); // it advertises
        idle(2000);

        ble.connectBle(MAC, new BleGattCallback() {
            public void onStartConnect() { print("onStartConnect", MAC); }
            public void onConnectFail(BleDevice device, BleException e) { print("onConnectFail", e); }
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                print("onConnectSuccess", device.getMac() + ", services " + gatt.getServices().size());
            }
            public void onDisConnected(boolean byHand, BleDevice device, BluetoothGatt gatt, int status) {
                print("onDisConnected", "by hand " + byHand);
            }
        });
        // Runs the connect work and callbacks already posted to the main looper without moving its
        // clock; the write below expects the link to be up by then.
        idle(0);
        ble.writeCharacteristics("open", MAC, CHARACTERISTIC.toString(), SERVICE.toString(), new BleWriteCallback() {
            public void onWriteSuccess(int current, int total, byte[] just) {
                print("onWriteSuccess", current + "/" + total + " " + new String(just));
            }
            public void onWriteFailure(BleException e) { print("onWriteFailure", e); }
        });
        idle(0);
        // Sets the value the characteristic object holds, so the read that follows has something
        // to report.
        value.setValue("locked".getBytes()); // the lock's state
        ble.getCharacteristics(MAC, CHARACTERISTIC.toString(), SERVICE.toString(), new BleReadCallback() {
            public void onReadSuccess(byte[] data) { print("onReadSuccess", new String(data)); }
            public void onReadFailure(BleException e) { print("onReadFailure", e); }
        });
        ble.nofityCharacteristics(true, MAC, CHARACTERISTIC.toString(), SERVICE.toString(), new BleNotifyCallback() {
            public void onNotifySuccess() { print("onNotifySuccess", CHARACTERISTIC); }
            public void onNotifyFailure(BleException e) { print("onNotifyFailure", e); }
            public void onCharacteristicChanged(byte[] data) { print("onCharacteristicChanged", new String(data)); }
        });
        idle(0);
        // Calls the callback the library handed to connectGatt directly, in the three-argument
        // form that carries the value, as if the lock had sent a notification.
        shadowOf(link[0]).getGattCallback().onCharacteristicChanged(link[0], value, "battery 87%".getBytes()); // it notifies
        idle(0);
        // Takes the first connected device, so it relies on the connect above having left one;
        // with none, get(0) throws IndexOutOfBoundsException.
        ble.disConnectBle(ble.getAllConnectedDevice().get(0));
        idle(0);
    }
}
