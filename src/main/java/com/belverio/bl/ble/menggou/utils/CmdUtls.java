/*
 * Turns a hex command string into AES-encrypted bytes and back. Each call fetches the key as hex
 * from NativeControl.
 */
package com.belverio.bl.ble.menggou.utils;

import com.belverio.bl.ble.common.utils.TypeConvert;
import com.belverio.encrypt.NativeControl;

public class CmdUtls {

    /**
     * AES加密
     */
    public static byte[] enCode(final String cmd) {
        try {
            return AESUtils.Encrypt(TypeConvert.hexStringToBytes(cmd),
                    TypeConvert.hexStringToBytes(NativeControl.getDataEncodeKey()));
        } catch (Exception e) {
            // Any exception from hex conversion or the cipher is printed, and the method then
            // returns null, so callers must check for null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * AES 解密
     */
    public static String deCode(final byte[] cmd) {
        try {
            byte[] data = AESUtils.Decrypt(cmd,
                    TypeConvert.hexStringToBytes(NativeControl.getDataEncodeKey()));
            // The decrypted bytes are returned as hex, the same form enCode takes as input.
            return TypeConvert.bytesToHexString(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
