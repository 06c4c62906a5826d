/*
 * Drives the library end to end under Robolectric through the Ble manager, with Peripheral objects
 * on the remote side. Tests record callback events as short strings in events and compare them
 * with the exact expected sequence. idle(ms) lets the given milliseconds pass so that posted
 * callbacks, timeouts and retries run. setUp gives every test a 1000 ms operate timeout, up to
 * seven links and no reconnect, and tearDown destroys the manager so that no link outlives its
 * test.
 */
package com;

import static com.Peripheral.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fennovel.ble.callback.BleGattCallback;
import com.fennovel.ble.callback.BleNotifyCallback;
import com.fennovel.ble.callback.BleNotifyErrorCallback;
import com.fennovel.ble.callback.BleReadCallback;
import com.fennovel.ble.callback.BleScanCallback;
import com.fennovel.ble.callback.BleWriteCallback;
import com.fennovel.ble.data.BleDevice;
import com.fennovel.ble.exception.BleException;
import com.fennovel.ble.scan.BleScanRuleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String SERVICE = Peripheral.SERVICE.toString();
    private static final String CHARACTERISTIC = Peripheral.CHARACTERISTIC.toString();

    private final Ble ble = Ble.getManager();
    /**
     * Callback log checked in order; tests clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private Peripheral peripheral;

    /** The firmware update service is the caller's; this one only has to exist. */
    public static class TestDfuService extends DfuBaseService {
        @Override
        protected Class<? extends Activity> getNotificationTarget() {
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declares BLE support on the device before init is asserted to succeed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        peripheral = new Peripheral(MAC, "Lock-1");
        assertTrue(ble.init(app));
        // A reconnect count of 0 makes a refused connection fail on its first attempt unless a
        // test raises the count.
        ble.setMaxConnectCount(7).setOperateTimeout(1000).setReConnectCount(0, 100);
        ble.initScanRule(new BleScanRuleConfig());
    }

    @After
    public void tearDown() {
        // Destroying ends every link, and idle(0) runs whatever that posts before the next test.
        ble.destroy();
        idle(0);
    }

    private BleGattCallback gattCallback() {
        // Each callback logs one tag, with the MAC on success and the active flag on disconnect.
        return new BleGattCallback() {
            public void onStartConnect() { events.add("start"); }
            public void onConnectFail(BleDevice d, BleException e) { events.add("fail"); }
            public void onConnectSuccess(BleDevice d, BluetoothGatt g, int s) { events.add("success " + d.getMac()); }
            public void onDisConnected(boolean active, BleDevice d, BluetoothGatt g, int s) { events.add("disconnected " + active); }
        };
    }

    /**
     * Connects, asserts that exactly start and then success arrived, and clears the log so each
     * test sees only its own events.
     */
    private BleDevice connected() {
        ble.connectBle(MAC, gattCallback());
        idle(0);
        assertEquals(Arrays.asList("start", "success " + MAC), events);
        events.clear();
        // Only one device is connected in these tests, so the first entry is that device.
        return ble.getAllConnectedDevice().get(0);
    }

    private BleScanCallback scanCallback() {
        return new BleScanCallback() {
            public void onLeScan(BleDevice d) { events.add("found " + d.getMac()); }
            public void onScanFinished(List<BleDevice> list) { events.add("finished " + list.size()); }
        };
    }

    private BleReadCallback readCallback() {
        return new BleReadCallback() {
            public void onReadSuccess(byte[] data) { events.add("read " + new String(data)); }
            public void onReadFailure(BleException e) { events.add("read failed " + e.getCode()); }
        };
    }

    private BleWriteCallback writeCallback() {
        return new BleWriteCallback() {
            public void onWriteSuccess(int current, int total, byte[] just) { events.add(current + "/" + total + " " + new String(just)); }
            public void onWriteFailure(BleException e) { events.add("write failed"); }
        };
    }

    private BleNotifyCallback notifyCallback() {
        return new BleNotifyCallback() {
            public void onNotifySuccess() { events.add("notifying"); }
            public void onNotifyFailure(BleException e) { events.add("notify failed"); }
            public void onCharacteristicChanged(byte[] data) { events.add("changed " + new String(data)); }
        };
    }

    @Test
    public void initSettingsAndOpeningBluetooth() {
        // Every setter returns the same manager, which lets the calls chain.
        assertSame(ble, ble.enableLog(true).setMaxConnectCount(3).setOperateTimeout(2000).setReConnectCount(2, 50));
        assertEquals(3, ble.getMaxConnectCount());
        assertEquals(2000, ble.getOperateTimeout());
        assertEquals(2, ble.getReConnectCount());
        assertEquals(50, ble.getReConnectInterval());
        assertTrue(ble.isSupportBle());
        assertTrue(ble.isBlueEnable());
        shadowOf(peripheral.adapter).setEnabled(false);
        assertFalse(ble.isBlueEnable());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the adapter off, toOpenBle is expected to ask the system, from the activity, to
        // enable Bluetooth.
        ble.toOpenBle(activity, 7);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }

    @Test
    public void scanReportsEachMatchingDeviceOnceThenFinishes() {
        Peripheral other = new Peripheral("AA:BB:CC:DD:EE:02", "Cart");
        ble.initScanRule(new BleScanRuleConfig()
                .setServiceUuids(new UUID[]{UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")})
                .setScanTimeOut(1000));
        ble.scan(scanCallback());
        BluetoothAdapter.LeScanCallback radio = shadowOf(peripheral.adapter).getSingleLeScanCallback();
        // The same device advertised twice is reported once, and the other device lacks the
        // required service UUID, so the 1000 ms timeout ends the scan with a single device.
        radio.onLeScan(peripheral.device, -50, Peripheral.advert(0x180d, "Lock-1"));
        radio.onLeScan(peripheral.device, -51, Peripheral.advert(0x180d, "Lock-1"));
        radio.onLeScan(other.device, -60, Peripheral.advert(0x180f, "Cart"));
        idle(1000);
        assertEquals(Arrays.asList("found " + MAC, "finished 1"), events);
        // Ending the scan must also unregister its radio callback.
        assertTrue(shadowOf(peripheral.adapter).getLeScanCallbacks().isEmpty());

        events.clear();
        ble.scan(scanCallback());
        ble.cancelScan();
        // A second cancel is expected to do nothing, so only one finished event appears.
        ble.cancelScan();
        assertEquals(Arrays.asList("finished 0"), events);
        assertTrue(shadowOf(peripheral.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanRuleMatchesMacAndNamesExactlyOrFuzzily() {
        Peripheral cart = new Peripheral("AA:BB:CC:DD:EE:02", "Cart-77");
        // Each rule gets a fresh scan over both devices. The MAC rule is written in lower case yet
        // matches the upper-case address, exact "Lock" matches neither name, fuzzy "Lock" matches
        // "Lock-1", and exact "Cart-77" matches the cart.
        String[][] rules = {{"mac"}, {"exact", "Lock"}, {"fuzzy", "Lock"}, {"exact", "Cart-77"}};
        List<String> found = new ArrayList<>();
        for (String[] rule : rules) {
            BleScanRuleConfig config = new BleScanRuleConfig();
            if (rule[0].equals("mac")) config.setDeviceMac("aa:bb:cc:dd:ee:02");
            else config.setDeviceName(rule[0].equals("fuzzy"), rule[1]);
            ble.initScanRule(config);
            events.clear();
            ble.scan(scanCallback());
            // Every advert names "x", so the expected matches depend on each device's own name
            // rather than the advert's.
            shadowOf(peripheral.adapter).getSingleLeScanCallback().onLeScan(peripheral.device, -50, Peripheral.advert(1, "x"));
            shadowOf(peripheral.adapter).getSingleLeScanCallback().onLeScan(cart.device, -50, Peripheral.advert(1, "x"));
            ble.cancelScan();
            found.add(String.join(",", events));
        }
        assertEquals(Arrays.asList(
                "found AA:BB:CC:DD:EE:02,finished 1",
                "finished 0",
                "found " + MAC + ",finished 1",
                "found AA:BB:CC:DD:EE:02,finished 1"), found);
    }

    @Test
    public void connectGivesTheDeviceAndItsServices() {
        BleDevice device = connected();
        assertTrue(ble.isConnected(MAC));
        assertEquals(MAC, device.getMac());
        assertEquals("Lock-1", device.getName());
        assertEquals(Peripheral.SERVICE, ble.getServices(device).get(0).getUuid());
        assertEquals(Peripheral.CHARACTERISTIC, ble.getCharacteristics(MAC, SERVICE).get(0).getUuid());
        // An unknown service gives null, not an empty list.
        assertNull(ble.getCharacteristics(MAC, "0000fff9-0000-1000-8000-00805f9b34fb")); // no such service
    }

    @Test
    public void refusedLinkFailsAfterRetriesAndMaxCountIsHonoured() {
        // With a reconnect count of 2 and an interval of 100 ms, attempts run at 0, 100 and 200
        // ms. At 150 ms only start is logged, by 250 ms the third refusal has ended in fail, and
        // three GATT objects were opened.
        peripheral.refuse = true;
        ble.setReConnectCount(2, 100);
        ble.connectBle(MAC, gattCallback());
        idle(150);
        assertEquals(Arrays.asList("start"), events);
        idle(100);
        assertEquals(Arrays.asList("start", "fail"), events);
        assertEquals(3, shadowOf(peripheral.device).getBluetoothGatts().size());
        assertTrue(ble.getAllConnectedDevice().isEmpty());

        peripheral.refuse = false;
        events.clear();
        // A maximum of zero links makes the connect fail even though the peripheral now accepts.
        ble.setMaxConnectCount(0).connectBle(MAC, gattCallback());
        idle(0);
        assertEquals(Arrays.asList("start", "fail"), events);
    }

    @Test
    public void readGivesThePeripheralsBytesOrAFailure() {
        connected();
        peripheral.characteristic.setValue("42".getBytes());
        ble.getCharacteristics(MAC, CHARACTERISTIC, SERVICE, readCallback());
        // The unknown characteristic fails with the same code that the timeout and overtake cases
        // below report.
        ble.getCharacteristics(MAC, "0000fff9-0000-1000-8000-00805f9b34fb", SERVICE, readCallback());
        idle(0);
        assertEquals(Arrays.asList("read 42", "read failed 102"), events);

        events.clear();
        peripheral.characteristic.setValue((byte[]) null); // the peripheral does not answer
        ble.getCharacteristics(MAC, CHARACTERISTIC, SERVICE, readCallback());
        // Nothing is reported yet, because the 1000 ms timeout has not run out.
        idle(400);
        assertTrue(events.isEmpty());
        ble.getCharacteristics(MAC, CHARACTERISTIC, SERVICE, readCallback()); // ends the first
        // The second read times out 1000 ms after it began, at 1400 ms: after 999 more ms it still
        // waits, and one more ms fails it.
        idle(999);
        assertEquals(Arrays.asList("read failed 102"), events);
        idle(1);
        assertEquals(Arrays.asList("read failed 102", "read failed 102"), events);
    }

    @Test
    public void writeSplitsIntoConfirmedPacketsOrFails() {
        connected();
        // The 45 bytes are split into 20, 20 and 5, each reported as it is confirmed, and the last
        // packet is what the GATT object saw written last.
        String value = "0123456789abcdefghijABCDEFGHIJKLMNOPQRSTuvwxy";
        ble.writeCharacteristics(value, MAC, CHARACTERISTIC, SERVICE, writeCallback());
        idle(0);
        assertEquals(Arrays.asList("1/3 0123456789abcdefghij", "2/3 ABCDEFGHIJKLMNOPQRST", "3/3 uvwxy"), events);
        assertArrayEquals("uvwxy".getBytes(), shadowOf(peripheral.gatt).getLatestWrittenBytes());

        events.clear();
        // A busy result means the write never starts, which fails the write at once.
        shadowOf(peripheral.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ble.writeCharacteristics("AB", MAC, CHARACTERISTIC, SERVICE, writeCallback());
        idle(0);
        assertEquals(Arrays.asList("write failed"), events);
    }

    @Test
    public void notifyDeliversChangesUntilStopped() {
        connected();
        ble.nofityCharacteristics(true, MAC, CHARACTERISTIC, SERVICE, notifyCallback());
        idle(0);
        // The configuration descriptor receives the enable value, 1 then 0.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(peripheral.gatt).getLatestWrittenBytes());
        peripheral.notifyValue("hi".getBytes());
        // Stopping takes no callback; the change sent after it must not reach the listener, and
        // the descriptor gets the disable value.
        ble.nofityCharacteristics(false, MAC, CHARACTERISTIC, SERVICE, null);
        idle(0);
        peripheral.notifyValue("gone".getBytes());
        idle(0);
        assertEquals(Arrays.asList("notifying", "changed hi"), events);
        assertArrayEquals(new byte[]{0, 0}, shadowOf(peripheral.gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectByHandOrDropLeavesTheList() {
        // A disconnect by hand reports active true, while a drop by the peripheral reports false
        // and empties the connected list.
        ble.disConnectBle(connected());
        idle(0);
        assertEquals(Arrays.asList("disconnected true"), events);
        events.clear();
        connected();
        peripheral.drop();
        idle(0);
        assertEquals(Arrays.asList("disconnected false"), events);
        assertTrue(ble.getAllConnectedDevice().isEmpty());

        events.clear();
        connected();
        // destroy must both forget the device and close its GATT object.
        ble.destroy();
        assertTrue(ble.getAllConnectedDevice().isEmpty());
        assertTrue(shadowOf(peripheral.gatt).isClosed());
    }

    @Test
    public void firmwareUpdateStartsTheDfuServiceAndReportsProgress() throws Exception {
        List<String> errors = new ArrayList<>();
        BleNotifyErrorCallback errorCallback = new BleNotifyErrorCallback() {
            public void emtyPath() { errors.add("empty"); }
            public void fileNotFind() { errors.add("missing"); }
            public void noDevice() { errors.add("no device"); }
        };
        // An empty temporary file is the firmware archive here; it only has to exist.
        File zip = File.createTempFile("firmware", ".zip");
        // Before any link, the update fails with no device; then a missing file and an empty path
        // each give their own error, in that order.
        ble.update(zip.getPath(), TestDfuService.class, errorCallback);
        connected();
        ble.update(zip.getPath() + ".gone", TestDfuService.class, errorCallback);
        ble.update("", TestDfuService.class, errorCallback);
        assertEquals(Arrays.asList("no device", "missing", "empty"), errors);

        ble.setProgressCallback(new DfuProgressListenerAdapter() {
            public void onProgressChanged(String mac, int percent, float speed, float avg, int part, int parts) {
                events.add("progress " + mac + " " + percent);
            }
        });
        ble.update(zip.getPath(), TestDfuService.class, errorCallback);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TestDfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("Lock-1", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals(zip.getPath(), started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // A progress broadcast for the device's MAC with value 42 must reach the listener as 42
        // percent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, 42));
        idle(0);
        assertEquals(Arrays.asList("progress " + MAC + " 42"), events);

        // This overload also starts the update service for the connected device.
        ble.nofityCharacteristics(new DfuProgressListenerAdapter(), zip.getPath(), TestDfuService.class);
        assertEquals(MAC, shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        Files.delete(zip.toPath());
    }
}
