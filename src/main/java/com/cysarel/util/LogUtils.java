/*
 * Writes debug log lines only while the public static isDebug switch is on.
 */
package com.cysarel.util;

import android.util.Log;

public class LogUtils {
    public static boolean isDebug = false;

    public static void debug(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
