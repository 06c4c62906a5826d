/*
 * Plain mutable holder for one discovered device's identifier, name, signal strength and
 * advertisement fields, with no validation.
 */
package com.belverio.bl.ble.bean;

public class BlDevice {

    public String name;
    public String localName;
    public String deviceId;
    public int RSSI;
    public String advertisData;
    public String advertisServiceUUIDs;
    public String serviceData;

    public BlDevice(String deviceId) {
        this.deviceId = deviceId;
    }

    public BlDevice() {

    }
}
