package com.belverio.bl.ble.menggou.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belverio.bl.ble.common.utils.TypeConvert;
import com.belverio.encrypt.NativeControl;

import org.junit.After;
import org.junit.Test;

public class CmdUtlsTest {

    @After
    public void tearDown() {
        System.clearProperty(NativeControl.KEY_PROPERTY);
    }

    @Test
    public void encodesWithTheNativeKeyAndDecodesBack() {
        System.setProperty(NativeControl.KEY_PROPERTY, "000102030405060708090a0b0c0d0e0f");
        // FIPS-197's AES-128 example.
        byte[] encoded = CmdUtls.enCode("00112233445566778899AABBCCDDEEFF");
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", TypeConvert.bytesToHexString(encoded));
        assertEquals("00112233445566778899AABBCCDDEEFF", CmdUtls.deCode(encoded));
    }

    @Test
    public void badHexOrNoKeyGivesNull() {
        System.setProperty(NativeControl.KEY_PROPERTY, "000102030405060708090a0b0c0d0e0f");
        assertNull(CmdUtls.enCode("0G112233445566778899AABBCCDDEEFF"));
        assertNull(CmdUtls.enCode("0011223"));
        System.clearProperty(NativeControl.KEY_PROPERTY);
        assertNull(CmdUtls.enCode("00112233445566778899AABBCCDDEEFF"));
        assertNull(CmdUtls.deCode(new byte[16]));
    }
}
