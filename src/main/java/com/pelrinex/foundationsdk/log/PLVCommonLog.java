/*
 * Static wrappers that pass a tag and message straight to the matching android.util.Log level;
 * exception logs a throwable's full stack trace under the class's own tag.
 */
package com.pelrinex.foundationsdk.log;

import android.util.Log;

/**
 * SDK 的日志入口，交给 android.util.Log 输出
 */
public class PLVCommonLog {
    private static final String TAG = "PLVCommonLog";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * 输出异常及其堆栈
     */
    public static void exception(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
