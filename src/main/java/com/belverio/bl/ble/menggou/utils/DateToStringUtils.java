package com.belverio.bl.ble.menggou.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateToStringUtils {

    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The time in milliseconds as text in the given pattern, in the device's time zone; a null or
     * empty pattern means yyyy-MM-dd HH:mm:ss.
     */
    public static String timeStamp2Date(long millis, String format) {
        if (format == null || format.isEmpty()) format = DEFAULT_FORMAT;
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
    }
}
