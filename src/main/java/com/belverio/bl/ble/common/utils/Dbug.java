/*
 * Static debug logger that wraps each message between banner lines and prefixes the calling file,
 * method and line, with all output gated by one global on/off flag.
 */
package com.belverio.bl.ble.common.utils;

import android.util.Log;

public class Dbug {
    /**
     * Logging stays on until openDebug(false) is called, for example through
     * BleConfig.setEnableLog.
     */
    private static boolean IS_DEBUG = true;

    public static String getHeadStr() {
        return HeadStr;
    }

    private static final String HeadStr = "\n=========================SmarthomeH5=========================";



    public static void openDebug(boolean isOpen){
        IS_DEBUG= isOpen;
    }


    public static void v(String tag, String msg) {

        // Every level method here logs through Log.e, so all output appears at error priority
        // whichever method is used.
        if (IS_DEBUG)
            Log.e(tag, HeadStr + getCaller() + msg + HeadStr);

    }

    public static void d(String tag, String msg) {

        if (IS_DEBUG)
            Log.e(tag, HeadStr + getCaller() + msg +  HeadStr);
    }

    public static void i(String tag, String msg) {

        if (IS_DEBUG)
            Log.e(tag, HeadStr + getCaller() + msg +  HeadStr);
    }

    public static void w(String tag, String msg) {

        if (IS_DEBUG)
            Log.e(tag, HeadStr + getCaller() + msg +  HeadStr);
    }

    public static void e(String tag, String msg) {

        if (IS_DEBUG)
            Log.e(tag, HeadStr + getCaller() + msg +  HeadStr);
    }
    public static void e( String msg) {

        if (IS_DEBUG)
            Log.e("", HeadStr + getCaller() + msg +  HeadStr);
    }


    public static String getCaller() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Index 2 skips getCaller itself and the Dbug logging method, naming the code that called
        // that method; if getCaller is called directly, it names the caller's caller instead.
        StackTraceElement s = stackTrace[2];
        return "\n" + s.getFileName() + "->" + s.getMethodName() + "->" + s.getLineNumber() + "\n";
    }

}
