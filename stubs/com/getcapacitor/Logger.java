// Stand-in for Capacitor's Android runtime (the host program that loads the plugin): see README.
package com.getcapacitor;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
