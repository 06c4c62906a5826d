/*
 * Stand-in for the maker's native encryption module (a JNI library that can't be had here). The
 * native library holds the AES command key as hex; this stand-in holds no key and hands on the hex
 * key given in the system property belverio.encrypt.key, or null when there is none.
 */
package com.belverio.encrypt;

public class NativeControl {

    public static final String KEY_PROPERTY = "belverio.encrypt.key";

    public static String getDataEncodeKey() {
        return System.getProperty(KEY_PROPERTY);
    }
}
