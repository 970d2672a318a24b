/*
 * Decides whether a message's conditions JSON fits this device. Each key other than the two
 * build-time bounds names a system property whose value must equal the given string or one of its
 * '|'-separated alternatives, and the vendor build date must then fall inside an inclusive window.
 * The first mismatch returns false with an explanation written into the caller's ThreadLocal.
 */
package com.xiaomi.cameramind.cloud;

import android.os.SystemProperties;

import com.xiaomi.cameramind.CamLog;

import java.util.Iterator;

import org.json.JSONObject;

public class Conditions {
    private static final String TAG = "Conditions";

    public static boolean isConditionsMatched(String content, ThreadLocal<String> error) {
        try {
            final JSONObject root = new JSONObject(content);
            // Keys are checked in the JSON object's iteration order, and the first failing key
            // ends the check.
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                if ("start_build_time".equals(key) || "end_build_time".equals(key)) {
                    continue;
                }
                final String cloudPropertyValue = root.optString(key, "");
                // Only a '|' after the first character makes a list: "a|b" accepts a local value
                // of a or b, while "|a" is compared as one whole string.
                if (cloudPropertyValue.indexOf('|') > 0) {
                    String[] list = cloudPropertyValue.split("\\|");
                    String localPropertyValue = SystemProperties.get(key, null);
                    boolean isMatched = false;

                    // An unset property fails the match in both branches, since get returns the
                    // null default.
                    if (localPropertyValue == null) {
                        CamLog.i(TAG, key + " propValue was null");
                        error.set(key + " propValue was null");
                        return false;
                    }
                    for (String value : list) {
                        if (localPropertyValue.equals(value)) {
                            isMatched = true;
                            break;
                        }
                    }
                    if (!isMatched) {
                        error.set(key + ":" + cloudPropertyValue + ", propValue:" + localPropertyValue);
                        return false;
                    }
                } else {
                    String localPropertyValue = SystemProperties.get(key, null);
                    if (localPropertyValue == null) {
                        CamLog.i(TAG, key + " propValue was null");
                        error.set(key + " propValue was null");
                        return false;
                    }
                    if (!localPropertyValue.equals(cloudPropertyValue)) {
                        error.set(key + ":" + cloudPropertyValue + ", propValue:" + localPropertyValue);
                        return false;
                    }
                }
            }
            // A missing vendor build date reads as 0, and missing bounds default to 0 and
            // Long.MAX_VALUE, so with no bounds any non-negative date passes; with start 100 and
            // end 200, a date of 150 passes and 201 fails.
            long buildTimeUtc = SystemProperties.getLong("ro.vendor.build.date.utc", 0);
            long start_build_time = root.optLong("start_build_time", 0);
            long end_build_time = root.optLong("end_build_time", Long.MAX_VALUE);
            // The window note is written even on success, which is why the caller clears it
            // afterwards.
            error.set("currentTime:" + buildTimeUtc + ", startTime:" + start_build_time + ", endTime:" + end_build_time);
            return buildTimeUtc >= start_build_time && buildTimeUtc <= end_build_time;
        } catch (Exception e) {
            CamLog.e(TAG, "isConditionsMatched error", e);
            // Malformed JSON or any other exception fails the match, recording the raw content and
            // the exception message.
            error.set(content + " error " + e.getMessage());
            return false;
        }
    }
}
