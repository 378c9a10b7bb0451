package com.garrorel.base.utils;

import android.util.Log;

/**
 * Writes to the Android log. The messages are joined in order; a Throwable among them adds its
 * stack trace.
 */
public class LogHelper {

    public static void i(String tag, Object... messages) {
        log(Log.INFO, tag, messages);
    }

    public static void d(String tag, Object... messages) {
        log(Log.DEBUG, tag, messages);
    }

    public static void w(String tag, Object... messages) {
        log(Log.WARN, tag, messages);
    }

    public static void e(String tag, Object... messages) {
        log(Log.ERROR, tag, messages);
    }

    private static void log(int priority, String tag, Object... messages) {
        StringBuilder text = new StringBuilder();
        for (Object message : messages) {
            if (message instanceof Throwable)
                text.append('\n').append(Log.getStackTraceString((Throwable) message));
            else
                text.append(message);
        }
        Log.println(priority, tag, text.toString());
    }
}
