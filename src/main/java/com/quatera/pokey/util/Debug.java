/*
 * Writes debug-level messages to the platform log under one tag.
 */
package com.quatera.pokey.util;

import android.util.Log;

public class Debug {

    private static final String TAG = "pokey";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
