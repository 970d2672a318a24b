/*
 * Wraps one private SharedPreferences file, intent_aware_config, behind static typed put, get and
 * remove overloads. Every call first makes sure the singleton exists, falling back to the
 * application context when init was not called. Writes commit synchronously and return whether the
 * write succeeded, except the long overload with asyn set, which applies in the background.
 */
package com.xiaomi.cameramind;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtil {
    private static final String NAME = "intent_aware_config";

    private SharedPreferences sharedPreferences;

    private static volatile SpUtil INSTANCE = null;

    private SpUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the volatile field makes the built instance visible to other
     * threads, and only the first call's context is used; later calls do nothing.
     */
    public static void init(Context context) {
        if (INSTANCE == null) {
            synchronized (SpUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SpUtil(context);
                }
            }
        }
    }

    private static void ensure() {
        if (INSTANCE == null) {
            init(CameraMindApplication.getContext());
        }
    }

    /**
     * With asyn true, apply queues the disk write and this returns true without knowing the
     * outcome; with false, commit blocks and returns its result.
     */
    public static boolean put(String key, long value, boolean asyn) {
        ensure();

        if (true == asyn) {
            INSTANCE.sharedPreferences.edit().putLong(key, value).apply();

            return true;
        } else {
            return INSTANCE.sharedPreferences.edit().putLong(key, value).commit();
        }
    }

    public static boolean put(String key, long value) {
        ensure();

        return INSTANCE.sharedPreferences.edit().putLong(key, value).commit();
    }

    public static boolean put(String key, int value) {
        ensure();

        return INSTANCE.sharedPreferences.edit().putInt(key, value).commit();
    }

    public static boolean put(String key, boolean value) {
        ensure();

        return INSTANCE.sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public static boolean put(String key, float value) {
        ensure();

        return INSTANCE.sharedPreferences.edit().putFloat(key, value).commit();
    }

    public static boolean put(String key, String value) {
        ensure();

        return INSTANCE.sharedPreferences.edit().putString(key, value).commit();
    }

    /**
     * Each get returns defValue when the key is absent. Java picks the overload from the default's
     * type, so get(key, 0) reads an int and get(key, 0L) a long; reading a key stored under
     * another type throws ClassCastException.
     */
    public static boolean get(String key, boolean defValue) {
        ensure();

        return INSTANCE.sharedPreferences.getBoolean(key, defValue);
    }

    public static long get(String key, long defValue) {
        ensure();

        return INSTANCE.sharedPreferences.getLong(key, defValue);
    }

    public static int get(String key, int defValue) {
        ensure();

        return INSTANCE.sharedPreferences.getInt(key, defValue);
    }

    public static String get(String key, String defValue) {
        ensure();

        return INSTANCE.sharedPreferences.getString(key, defValue);
    }

    public static float get(String key, float defValue) {
        ensure();

        return INSTANCE.sharedPreferences.getFloat(key, defValue);
    }

    public static boolean remove(String key) {
        ensure();

        return INSTANCE.sharedPreferences.edit().remove(key).commit();
    }
}
