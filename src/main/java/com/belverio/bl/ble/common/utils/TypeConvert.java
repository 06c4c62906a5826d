package com.belverio.bl.ble.common.utils;

/**
 * Conversions between bytes and hex text. The hex text is upper-case; either case is read.
 */
public class TypeConvert {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * The bytes as hex text, two characters a byte; null stays null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The bytes that the hex text stands for; null stays null. Throws IllegalArgumentException
     * for an odd length or a character that is not hex.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) return null;
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hexString);
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16);
            int low = Character.digit(hexString.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hexString);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
