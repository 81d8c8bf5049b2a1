/*
 * Wraps android.util.Log so that every level can be switched off together. Logging stays on until
 * init runs, and it stays on when init gets null options.
 */
package com.cyrivo.blelibrary.utils;

import android.util.Log;

import com.cyrivo.blelibrary.BluetoothLeManager;

/**
 * The library's log, on while the manager's options ask for it.
 */
public class L {
    private static boolean enabled = true;

    public static void init(BluetoothLeManager.Options options) {
        enabled = options == null || options.isLogBleExceptions();
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (enabled) Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }
}
