/*
 * Decodes a raw BLE advertisement into a BleBroadcastBean by walking its length, type and data
 * records through a little-endian ByteBuffer. Known types fill flags, service UUIDs, the local
 * name or the manufacturer id, and the other bytes of each record are skipped. Any exception
 * yields null instead of a partly filled bean.
 */
package com.belverio.bl.ble.utils;

import android.util.Log;

import com.belverio.bl.ble.bean.BleBroadcastBean;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class ParsedAdUtils {
    public  static BleBroadcastBean parseData(byte[] adv_data) {
        if(adv_data==null||adv_data.length==0){
            return null;
        }
        BleBroadcastBean broadcastBean = new BleBroadcastBean();
        ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // More than two bytes must remain so that a length, a type and at least one data byte
            // exist; a trailing two-byte record is never read.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                // A zero length marks end-of-data padding, so parsing stops here.
                if (length == 0) break;
                byte type = buffer.get();

                // The length byte also counts the type byte, so this leaves the number of data
                // bytes. For example, record 03 03 xx xx gives 2, which is one 16-bit UUID.
                length -= 1;
                switch (type) {
                    case 0x01: // Flags
                        broadcastBean.flags = buffer.get();
                        length--;
                        break;
                    case 0x02: // Partial list of 16-bit UUIDs
                    case 0x03: // Complete list of 16-bit UUIDs
                    case 0x14: // List of 16-bit Service Solicitation UUIDs
                        while (length >= 2) {
                            // Each little-endian value read is formatted into the Bluetooth base
                            // UUID template.
                            broadcastBean.uuids.add(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;
                    case 0x04: // Partial list of 32 bit service UUIDs
                    case 0x05: // Complete list of 32 bit service UUIDs
                        while (length >= 4) {
                            broadcastBean.uuids.add(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                            length -= 4;
                        }
                        break;
                    case 0x06: // Partial list of 128-bit UUIDs
                    case 0x07: // Complete list of 128-bit UUIDs
                    case 0x15: // List of 128-bit Service Solicitation UUIDs
                        while (length >= 16) {
                            // 128-bit UUIDs arrive least significant byte first, so the first
                            // little-endian long is the low half.
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            broadcastBean.uuids.add(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;

                    case 0x08: // Short local device name
                    case 0x09: // Complete local device name
                        byte sb[] = new byte[length];
                        buffer.get(sb, 0, length);
                        length = 0;
                        broadcastBean.localName = new String(sb, "utf-8").trim();
                        if(broadcastBean.localName.startsWith("BrtBeacon")){
                            Log.e("JmInteraction","************"+Arrays.toString(sb));
                        }
                        break;


                    case (byte) 0xFF: // Manufacturer Specific Data
                        // Only the first two data bytes, the company identifier, are kept; the
                        // rest is skipped below.
                        broadcastBean.manufacturer = buffer.getShort();
                        length-=2;
                        break;
                    default: // Skip this data block
                        break;
                }
                // Skips record bytes the case did not read, such as unknown types or leftover list
                // bytes, so the next length is read at the record boundary.
                if (length > 0) buffer.position(buffer.position() + length);
            }
            return broadcastBean;
        } catch (Exception x) {
            // A truncated record throws while reading or skipping, and the whole result is
            // discarded.
            return null;
        }
    }
}
