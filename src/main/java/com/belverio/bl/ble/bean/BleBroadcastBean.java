/*
 * Mutable holder that ParsedAdUtils fills from one BLE advertisement; uuids starts empty and
 * collects entries.
 */
package com.belverio.bl.ble.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleBroadcastBean {
    public  byte flags;
    public short manufacturer;
    public List<UUID> uuids = new ArrayList<>();
    public  String serviceData;
    public String localName;
}
