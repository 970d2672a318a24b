/*
 * Stand-in for com.xiaomi.okdownload.core.Util (see OkDownloadInitializer): the logger that the
 * download library reports through.
 */
package com.xiaomi.okdownload.core;

public class Util {
    public interface Logger {
        void e(String tag, String msg, Exception e);

        void w(String tag, String msg);

        void d(String tag, String msg);

        void i(String tag, String msg);
    }

    private static volatile Logger sLogger;

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void w(String tag, String msg) {
        Logger logger = sLogger;
        if (logger != null) {
            logger.w(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Logger logger = sLogger;
        if (logger != null) {
            logger.d(tag, msg);
        }
    }
}
