/*
 * Sends messages to android.util.Log under one fixed tag at debug, info, warning and error levels,
 * returning Log's result.
 */
package com.ixsaza.leicaair.utils;

import android.util.Log;

public class LMSLog {

    public static final String TAG = "AirLab";

    public static int d(String msg){
        return Log.d(TAG, msg);
    }

    public static int i(String msg){
        return Log.i(TAG, msg);
    }

    public static int w(String msg){
        return Log.w(TAG, msg);
    }

    public static int e(String msg){
        return Log.e(TAG, msg);
    }
}
