/*
 * Small string helpers: a null-or-empty test, and a join that puts the separator only between
 * parts.
 */
package com.xiaomi.fds.android.client.util;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // The test is on the builder, not on the loop position, so joining ["", "a"] with ","
            // gives "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
