package com.belverio.bl.ble;

import static com.Peripheral.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;

import com.Peripheral;
import com.belverio.bl.ble.bean.BlDevice;
import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.bl.ble.listener.OnBleManagerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String OTHER = "AA:BB:CC:DD:EE:02";

    private final List<String> events = new ArrayList<>();
    private Application app;
    private Peripheral peripheral;
    private BleManager manager;

    private final OnBleManagerListener<String[]> listener = new OnBleManagerListener<String[]>() {
        public void bluetoothOn() { events.add("on"); }
        public void bluetoothOff() { events.add("off"); }
        public void startScanDevice() { events.add("start scan"); }
        public void endScanDevice() { events.add("end scan"); }
        public void disconnect(boolean isActive) { events.add("disconnect " + isActive); }
        public void connectionSuccess() { events.add("connected"); }
        public void getData(String[] data) { events.add("data " + String.join(" ", data)); }
        public void scanTimeOut() { events.add("scan timeout"); }
        public void searchBleDevice(BlDevice d) { events.add("found " + d.deviceId + " " + d.name + " " + d.RSSI + " " + d.advertisServiceUUIDs); }
        public void connectionFailed(boolean isTimeOut) { events.add("failed " + isTimeOut); }
        public void cmdTimeTimeOut(int cmd) { events.add("cmd timeout"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        peripheral = new Peripheral(MAC, "Lock-1");
        BleConfig.getInstance().setServiceUuids(null).setDeviceMac(null).setDeviceName(false).setScanTimeout(1000)
                .setConnectTimeOut(5000).setConnectRetryCount(0).setConnectRetryInterval(100);
        BleManagerControlService service = Robolectric.setupService(BleManagerControlService.class);
        Intent intent = new Intent(app, BleManagerControlService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BleManagerControlService.class), service.onBind(intent));
        manager = BleManager.getInstance(app);
        assertTrue(manager.init());
        manager.addOnBleManagerListener(listener);
        idle(0);
    }

    @After
    public void tearDown() {
        manager.unregisterBluetooth();
        manager.close();
    }

    private void scanSees(String... names) {
        BluetoothAdapter.LeScanCallback radio = shadowOf(peripheral.adapter).getSingleLeScanCallback();
        radio.onLeScan(peripheral.device, -50, Peripheral.advert(0x180d, "Lock-1"));
        radio.onLeScan(peripheral.device, -50, Peripheral.advert(0x180d, "Lock-1"));
        radio.onLeScan(new Peripheral(OTHER, names.length > 0 ? names[0] : "Cart").device, -60, Peripheral.advert(0x180f, "Cart"));
    }

    @Test
    public void bindsTheServiceAndReportsBluetoothOffAndOn() {
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals(Arrays.asList("off", "on"), events);
    }

    @Test
    public void scanReportsEachDeviceOnceAndTimesOutWhenNothingIsSeen() {
        BleConfig.getInstance().setDeviceName(false, "LOCK-1");
        manager.scanLeDevice(true);
        scanSees();
        idle(1000);
        assertEquals(Arrays.asList("start scan",
                "found " + MAC + " Lock-1 -50 [0000180d-0000-1000-8000-00805f9b34fb]", "end scan"), events);
        assertTrue(shadowOf(peripheral.adapter).getLeScanCallbacks().isEmpty());

        events.clear();
        manager.scanLeDevice(true);
        idle(1000);
        manager.searchDevice();
        manager.cancelDiscovery();
        assertEquals(Arrays.asList("start scan", "scan timeout", "end scan", "start scan", "end scan"), events);

        manager.scanLeDevice(true);
        manager.unregisterBluetooth();
        manager.close(); // before the scan's timeout
        idle(1000);
        assertTrue(shadowOf(peripheral.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanFiltersByMacBeforeNamesAndFuzzyNamesContainTheDevicesName() {
        List<String> seen = new ArrayList<>();
        BleConfig config = BleConfig.getInstance();
        for (int rule = 0; rule < 3; rule++) {
            if (rule == 0) config.setDeviceMac(OTHER).setDeviceName(false, "Lock-1");
            if (rule == 1) config.setDeviceMac(null).setDeviceName(true, "Lock-1 v2");
            if (rule == 2) config.setDeviceName(true, "Lock");
            events.clear();
            manager.searchDevice();
            scanSees("Cart");
            manager.cancelDiscovery();
            seen.add(events.size() == 3 ? events.get(1).substring(6, 23) : "none");
        }
        assertEquals(Arrays.asList(OTHER, MAC, "none"), seen);
    }

    @Test
    public void connectDisconnectAndDrop() {
        manager.connect(MAC);
        manager.disconnect();
        idle(0);
        manager.connect(MAC);
        peripheral.drop();
        idle(0);
        assertEquals(Arrays.asList("connected", "disconnect true", "connected", "disconnect false"), events);
    }

    @Test
    public void refusedConnectFailsAfterRetriesAndSilenceTimesOut() {
        BleConfig.getInstance().setConnectTimeOut(10000).setConnectRetryCount(3).setConnectRetryInterval(10000);
        peripheral.refuse = true;
        manager.connect(MAC);
        idle(29999);
        assertTrue(events.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("failed false"), events);
        assertEquals(4, shadowOf(peripheral.device).getBluetoothGatts().size());

        events.clear();
        peripheral.silent = true;
        manager.connect(MAC);
        idle(9999);
        assertTrue(events.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("failed true"), events);
    }

    @Test
    public void readWriteAndNotifyOnceConnected() {
        manager.connect(MAC);
        idle(0);
        events.clear();
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, peripheral.device);
        assertEquals(Arrays.asList(peripheral.device), manager.getConnectedDevices());
        assertEquals(Peripheral.SERVICE, manager.getBluetoothGattServices().get(0).getUuid());
        BluetoothGattCharacteristic c = manager.getBluetoothCharacteristics(Peripheral.SERVICE).get(0);
        String where = " " + Peripheral.SERVICE + " " + Peripheral.CHARACTERISTIC + " " + MAC;

        c.setValue(new byte[]{0x12, (byte) 0xAB});
        assertTrue(manager.readBLECharacteristicValue(c));
        assertTrue(manager.writeBLECharacteristicValue(c, new byte[]{5, 6}));
        assertArrayEquals(new byte[]{5, 6}, shadowOf(peripheral.gatt).getLatestWrittenBytes());
        assertTrue(manager.enableCharacteristicNotify(c));
        peripheral.notifyValue(new byte[]{7});
        assertTrue(manager.disableCharacteristicNotify(c));
        assertArrayEquals(new byte[]{0, 0}, shadowOf(peripheral.gatt).getLatestWrittenBytes());
        idle(0);
        assertEquals(Arrays.asList("data 12AB" + where, "data 07" + where), events);
    }

    @Test
    public void closeUnbindsStopsAndDropsTheInstance() {
        manager.close();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(BleManagerControlService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        BleManager old = manager;
        manager = BleManager.getInstance(app);
        assertNotSame(old, manager);
    }
}
