/*
 * Null-aware CharSequence checks that need no Android classes.
 */
package com.xiaomi.cameramind.utils;

/**
 * The string checks of android.text.TextUtils that the app uses.
 */
public class TextUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        // Two Strings use String.equals; other types compare char by char, so a StringBuilder
        // holding "ab" equals the String "ab".
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDigitsOnly(CharSequence str) {
        // Steps by code point, so a digit outside the basic plane counts once; an empty string
        // gives true, and str must not be null.
        for (int i = 0; i < str.length(); ) {
            int cp = Character.codePointAt(str, i);
            if (!Character.isDigit(cp)) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }
}
