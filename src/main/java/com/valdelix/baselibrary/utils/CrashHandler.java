/*
 * Uncaught-exception handler that logs the throwable together with its stack frames, then ends the
 * app through BaseApplication.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

/**
 * describe：捕获全局异常
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // 打印log
        StringBuilder msg = new StringBuilder(e.toString());
        StackTraceElement[] elements = e.getStackTrace();
        for (StackTraceElement element : elements) {
            msg.append("\n");
            msg.append("at ");
            msg.append(element);
        }
        // Only the direct cause is followed, and its frames are appended without a header line of
        // their own, so they read as a continuation of the outer trace.
        Throwable cause = e.getCause();
        if (cause != null) {
            elements = cause.getStackTrace();
            for (StackTraceElement element : elements) {
                msg.append("\n");
                msg.append("at ");
                msg.append(element);
            }
        }
        LogUtils.e(msg);
        e.printStackTrace();

        // 结束应用
        BaseApplication.getInstance().exitApp();

    }
}
