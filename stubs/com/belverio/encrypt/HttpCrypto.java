/*
 * Stand-in for the request signing of the maker's native encryption module. The signature: the
 * parameter names sorted, then secret + each name and its value + secret, MD5, upper-case hex,
 * with the secret from BleConfig.getNetSecret().
 */
package com.belverio.encrypt;

import android.content.Context;

import com.belverio.bl.ble.common.utils.BleConfig;
import com.belverio.bl.ble.common.utils.TypeConvert;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.TreeMap;

public class HttpCrypto {

    private static HttpCrypto instance;

    private HttpCrypto() {
    }

    public static synchronized HttpCrypto getInstance(Context context) {
        if (instance == null) instance = new HttpCrypto();
        return instance;
    }

    public String signTopRequest2(HashMap<String, Object> params) {
        String secret = BleConfig.getInstance().getNetSecret();
        StringBuilder sb = new StringBuilder(secret);
        for (java.util.Map.Entry<String, Object> e : new TreeMap<>(params).entrySet()) {
            sb.append(e.getKey()).append(e.getValue());
        }
        sb.append(secret);
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return TypeConvert.bytesToHexString(md5.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
