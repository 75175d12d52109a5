package com.solmeto.thormobile.helpers;

import android.util.Log;

import com.solmeto.thormobile.comproot.Provider;

/**
 * Debug lines go to the Android log and, once the Provider exists, to the local log file.
 */
public class Logger {
    private static final String TAG = "ThorMobile";

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        Provider provider = Provider.getInstance();
        if (provider != null && provider.loggingHandler != null) {
            provider.loggingHandler.writeLocalLogs(tag + " : " + message);
        }
    }
}
