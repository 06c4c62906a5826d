/*
 * Keeps the set-up links by device MAC in a LinkedHashMap, so getDeviceList returns devices in the
 * order they were first added. BleBluetooth adds itself when service discovery succeeds and
 * removes itself when an established link ends. Every method is synchronized on the controller.
 */
package com.fennovel.ble.bluetooth;

import com.fennovel.ble.data.BleDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The connected devices' links, by MAC, in the order they connected.
 */
public class MultipleBluetoothController {

    private final Map<String, BleBluetooth> bleBluetoothMap = new LinkedHashMap<>();

    public synchronized void addBleBluetooth(BleBluetooth bleBluetooth) {
        bleBluetoothMap.put(bleBluetooth.getDevice().getMac(), bleBluetooth);
    }

    public synchronized void removeBleBluetooth(BleBluetooth bleBluetooth) {
        // Removes the entry only if it holds this very instance, so an older link for the same MAC
        // cannot evict a newer one.
        if (bleBluetoothMap.get(bleBluetooth.getDevice().getMac()) == bleBluetooth) {
            bleBluetoothMap.remove(bleBluetooth.getDevice().getMac());
        }
    }

    public synchronized BleBluetooth getBleBluetooth(String mac) {
        return mac == null ? null : bleBluetoothMap.get(mac);
    }

    public synchronized boolean isContainDevice(String mac) {
        return getBleBluetooth(mac) != null;
    }

    public synchronized List<BleDevice> getDeviceList() {
        List<BleDevice> devices = new ArrayList<>();
        for (BleBluetooth bleBluetooth : bleBluetoothMap.values()) {
            devices.add(bleBluetooth.getDevice());
        }
        return devices;
    }

    /**
     * Ends every link by hand and forgets them.
     */
    public synchronized void destroy() {
        // Iterates over a copy; the clear afterwards forgets all links at once.
        for (BleBluetooth bleBluetooth : new ArrayList<>(bleBluetoothMap.values())) {
            bleBluetooth.disconnect();
            bleBluetooth.close();
        }
        bleBluetoothMap.clear();
    }
}
