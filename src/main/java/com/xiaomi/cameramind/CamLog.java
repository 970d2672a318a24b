/*
 * Filters log messages against one shared level and forwards the survivors to android.util.Log
 * under a single fixed tag, with the caller's tag in brackets at the front of the text. init
 * should run first: it records the app's files directory and picks a level from the build type, a
 * system property, or a LogSwitch marker file in that directory. enableLog and disableLog change
 * the level in memory and create or delete the marker, which a later init on a user or userdebug
 * build reads back. A message passes when the current level is at or below the message's level, so
 * lower numbers let more through.
 */
package com.xiaomi.cameramind;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CamLog {
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    private static final int ERROR = 4;

    private static final String TAG = "CameraMind";

    private static String filesPath = null;

    /**
     * Volatile so that a level set on one thread is seen by logging calls on other threads. It
     * starts at DEBUG and stays there until init, enableLog, disableLog or setLogLevel changes it.
     */
    private static volatile int LOG_LEVEL = DEBUG;

    /**
     * Calls the hidden android.os.SystemProperties.get(String, String) through reflection. If the
     * class or method can't be found, accessed or invoked, the stack trace is printed and defValue
     * is returned unchanged.
     */
    public static String getSystemProperty(String key, String defValue) {
        String value = defValue;
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", new Class<?>[]{String.class, String.class});
            value = (String) getMethod.invoke(null, new Object[]{key, defValue});
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public static void init(Context context) {
        File pathf = context.getFilesDir();
        filesPath = pathf.getPath();

        // An eng build always gets DEBUG. user and userdebug builds check the property and then
        // the marker file. Any other build type leaves the level as it was, which is DEBUG unless
        // something set it earlier.
        if (Build.TYPE.equals("eng")) {
            Log.d(TAG, "current is eng or userdebug, open log.");
            LOG_LEVEL = DEBUG;
        } else if (Build.TYPE.equals("user") || Build.TYPE.equals("userdebug")) {

            // A property value of "on" wins over the marker file and returns before the file
            // check.
            if (getSystemProperty("persist.sys.miui.camera.log.enable", "off").equals("on")) {
                Log.d(TAG, "switch on by prop.");
                LOG_LEVEL = DEBUG;
                return;
            }

            String path = pathf.getPath();
            File f = new File(path + File.separator + "LogSwitch");

            if (f.exists()) {
                Log.d(TAG, "current is user. LogSwitch exists. open log.");
                LOG_LEVEL = DEBUG;
            } else {
                Log.d(TAG, "current is user. LogSwitch not exists. close log.");
                // With no marker the level is INFO, so d() output is dropped while i(), w() and
                // e() still print.
                LOG_LEVEL = INFO;
            }
        }
    }

    public static void enableLog() {
        LOG_LEVEL = DEBUG;
        // filesPath is null when init has not run, so the change lives only in memory and is lost
        // when the process restarts.
        if (filesPath == null) {
            Log.d(TAG, "get files dir fail. just open log once.");
            return;
        }

        File f = new File(filesPath + File.separator + "LogSwitch");
        if (f.exists()) {
            return;
        } else {
            try {
                f.createNewFile();
                Log.d(TAG, "open log success. LogSwitch created.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void disableLog() {
        // WARN is stricter than the INFO that init picks when no marker exists. After a restart on
        // a user build the level is therefore INFO, not WARN.
        LOG_LEVEL = WARN;
        if (filesPath == null) {
            Log.d(TAG, "get files dir fail. just close log once.");
            return;
        }

        File f = new File(filesPath + File.separator + "LogSwitch");
        if (f.exists()) {
            try {
                f.delete();
                Log.d(TAG, "close log success. LogSwitch deleted.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void d(String tag, String log) {
        if (LOG_LEVEL <= DEBUG) {
            Log.d(TAG, "["+tag+"]" + log);
        }
    }

    /**
     * Example: with the level at WARN (3), isLevelOn(INFO = 2) returns false and isLevelOn(ERROR =
     * 4) returns true.
     */
    public static boolean isLevelOn(int level){
        return LOG_LEVEL <= level;
    }

    public static void i(String tag, String log) {
        if (LOG_LEVEL <= INFO) {
            Log.i(TAG, "["+tag+"]" + log);
        }
    }

    public static void w(String tag, String log) {
        if (LOG_LEVEL <= WARN) {
            Log.w(TAG, "["+tag+"]" + log);
        }
    }

    public static void w(String tag, String log, Exception e) {
        if (LOG_LEVEL <= WARN) {
            Log.w(TAG, "["+tag+"]" + log, e);
        }
    }

    public static void e(String tag, String log) {
        if (LOG_LEVEL <= ERROR) {
            // Element 0 of a fresh stack trace is e() itself, so element 1 is its caller. The
            // appended location therefore names the caller's file, line and method rather than
            // CamLog.
            StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
            String location ="[" + traceElement.getFileName() + " | " +
                    traceElement.getLineNumber() + " | " +
                    traceElement.getMethodName() + "()]";
            Log.e(TAG, "["+tag+"]"+log + ", Locate:" + location);
        }
    }

    public static void e(String tag, String log, Throwable e) {
        if (LOG_LEVEL <= ERROR) {
            StackTraceElement traceElement = ((new Exception()).getStackTrace())[1];
            String location ="[" + traceElement.getFileName() + " | " +
                    traceElement.getLineNumber() + " | " +
                    traceElement.getMethodName() + "()]";
            Log.e(TAG, "["+tag+"]"+log + ", Locate:" + location, e);
        }
    }

    /**
     * There is no range check. setLogLevel(5), for example, is above ERROR (4) and silences even
     * e(). Setting the level it already has skips the log line.
     */
    public static void setLogLevel(int level) {
        if (LOG_LEVEL == level) {
            return;
        }
        Log.i(TAG, "setLogLevel level : " + level + ", oldLevel : " + LOG_LEVEL);
        LOG_LEVEL = level;
    }

    public static int getLogLevel() {
        return LOG_LEVEL;
    }
}
