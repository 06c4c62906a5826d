package com.belverio.bl.ble.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belverio.bl.ble.bean.BleBroadcastBean;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

public class ParsedAdUtilsTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void parsesFlagsUuidsNameAndManufacturer() {
        byte[] advert = bytes(
                0x02, 0x01, 0x06,
                0x05, 0x03, 0x0D, 0x18, 0xAA, 0xFE,
                0x05, 0x05, 0x78, 0x56, 0x34, 0x12,
                0x11, 0x07, 0xFB, 0x34, 0x9B, 0x5F, 0x80, 0x00, 0x00, 0x80, 0x00, 0x10, 0x00, 0x00, 0xF0, 0xFF, 0x00, 0x00,
                0x05, 0x09, 'L', 'o', 'c', 'k',
                0x05, 0xFF, 0x4C, 0x00, 0x01, 0x02,
                0x00, 0x00);
        BleBroadcastBean bean = ParsedAdUtils.parseData(advert);
        assertEquals(6, bean.flags);
        assertEquals(Arrays.asList(
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")), bean.uuids);
        assertEquals("Lock", bean.localName);
        assertEquals(0x004C, bean.manufacturer);
    }

    @Test
    public void emptyOrTruncatedAdvertGivesNull() {
        assertNull(ParsedAdUtils.parseData(null));
        assertNull(ParsedAdUtils.parseData(new byte[0]));
        assertNull(ParsedAdUtils.parseData(bytes(0x09, 0x09, 'L', 'o')));
    }
}
