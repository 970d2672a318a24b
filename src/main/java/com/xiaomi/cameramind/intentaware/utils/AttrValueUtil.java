/*
 * Parses configuration text into numbers: colon-separated lists of integers or of byte sizes with
 * K/M/G suffixes, and single decimal or 0x-prefixed hex values. The list parsers split on the
 * colon and pass each piece to a scalar parser. The size parser keeps one compiled pattern and one
 * matcher in static fields, creates them on first use and reuses them on later calls. Failures
 * mostly come back as null, -1 or a caller-given default instead of exceptions.
 */
package com.xiaomi.cameramind.intentaware.utils;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttrValueUtil {

    private static final String TAG = "AttrValueUtil";

    private static final String SPLIT = ":";

    /**
     * Returns null unless the text splits into at least two pieces and each piece is a plain
     * integer; any parse error, including a space next to a number or a null argument, is caught
     * and gives null. "10:20" gives [10, 20], but "10:" gives null because split drops the
     * trailing empty piece.
     */
    public static Integer[] toMinMaxArray(String formatText) {
        try{
            String[] numStrs = formatText.split(SPLIT);
            if (numStrs.length < 2) {
                return null;
            }
            Integer[] nums = new Integer[numStrs.length];
            for (int i=0; i< numStrs.length; i++) {
                    nums [i]= Integer.parseInt(numStrs[i]);
            }
            return nums;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The unit group is a set of single characters, so any run of K, M, G, T, B or the bar
     * character matches; only K, KB, M, MB, G and GB get past the switch below.
     */
    public static final String regSizeUnitStr = "(?<num>[0-9]+)\\s*(?<unit>[K|M|G|T|B]*)";
    public static Pattern sSizeUnitPattern = null;
    public static Matcher mMatcher;

    /**
     * Takes the first run of digits anywhere in the upper-cased text and the unit letters right
     * after it, then scales by powers of 1024: "2 GB" gives 2 * 1024^3 = 2147483648. Text with no
     * digits returns -1, and a matched unit such as T or B throws IllegalArgumentException.
     */
    public static long parseSizeByUnit(String text) {

        long ret=-1;
        String tmp = text.trim().toUpperCase();

        if (sSizeUnitPattern==null){
            sSizeUnitPattern = Pattern.compile(regSizeUnitStr);
        }

        if (mMatcher == null) {
            mMatcher = sSizeUnitPattern.matcher(tmp);
        } else {
            mMatcher.reset(tmp);
        }

        CamLog.i(TAG,"parseSizeByUnit " + tmp);

        if (mMatcher.find()) {
            String numStr = mMatcher.group("num");
            String unitStr = mMatcher.group("unit");

            CamLog.d(TAG,"parseSizeByUnit numStr:" + numStr + " unitStr:" + unitStr);

            long value = Long.parseLong(numStr);
            CamLog.d(TAG,"parseSizeByUnit value:" + value);

            if (unitStr == null || unitStr.equals("")){
                   ret = value;
            } else {
                switch (unitStr) {
                    case "K":
                    case "KB":
                        ret = value * 1024;
                        break;
                    case "M":
                    case "MB":
                        ret = value * 1024 * 1024;
                        break;
                    case "G":
                    case "GB":
                        ret = value * 1024 * 1024 * 1024;
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid unit: " + unitStr);
                }
            }
            mMatcher.reset();
        }
        CamLog.i(TAG,"parseSizeByUnit ret:"+ret);

        return ret;
    }

    /**
     * Works like toMinMaxArray but parses each piece with parseSizeByUnit, so "512M:2G" gives
     * [536870912, 2147483648]. A piece without digits becomes -1 without failing; a rejected unit
     * throws, is caught here, and makes the whole result null.
     */
    public static Long[] toMemMinMaxArray(String formatText) {
        try {
            CamLog.i(TAG,"toMemMinMaxArray " + formatText );

            String[] numStrs = formatText.split(SPLIT);
            CamLog.i(TAG,"toMemMinMaxArray numStrs size:" + numStrs.length + "  " + numStrs.toString() );

            if (numStrs.length < 2) {
                return null;
            }
            Long[] nums = new Long[numStrs.length];
            for (int i = 0; i < numStrs.length; i++) {
                numStrs[i].trim().toUpperCase();
                nums [i]= parseSizeByUnit(numStrs[i]);
            }

            return nums;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads decimal digits from left to right, skips whitespace and stops at the first other
     * character: "1 2x3" gives 12, and "-5" gives 0.
     */
    public static int stringToNumber(String input) {
        int result = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isDigit(c)) {
                result = result * 10 + Character.getNumericValue(c);
            } else if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return result;
    }

    public static final int[] EMPTY = new int[0];

    public static int[] getArray(String value) {
        return getArray(value, ":");
    }

    /**
     * split treats the separator as a regex, and each trimmed piece goes through parseInt, so a
     * bad piece becomes -1 instead of failing the array: "1: 2:x" gives [1, 2, -1]. Null, empty or
     * blank input returns the shared EMPTY array.
     */
    public static int[] getArray(String value, String split) {
        if (TextUtils.isEmpty(value)) {
            return EMPTY;
        }

        final String s = value.trim();
        if (TextUtils.isEmpty(s)) {
            return EMPTY;
        }
        String[] numStrings = s.split(split);
        int[] values = new int[numStrings.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = parseInt(numStrings[i].trim());
        }
        return values;
    }

    public static long parseLong(String num) {
        return parseLong(num, -1);
    }

    /**
     * Accepts decimal or a 0x/0X hex prefix, so "0x1F" gives 31. Null, blank or unparsable text
     * returns def and logs the error; "-0x1F" fails the decimal parse and also returns def.
     */
    public static long parseLong(String num, long def) {
        long value = def;
        if (num == null || num.length() == 0) {
            return value;
        }

        final String s = num.trim();
        if (s.length() == 0) {
            return value;
        }

        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                value = Long.parseLong(s.substring(2), 16);
            } else {
                value = Long.parseLong(s);
            }
        } catch (NumberFormatException nfe) {
            CamLog.w(TAG, "parseInt error str : " + s + ", def : " + def, nfe);
            value = def;
        }

        return value;
    }

    public static int parseInt(String num) {
        return parseInt(num, -1);
    }

    /**
     * Uses the same rules as the long version, but values beyond int range, such as hex above
     * 0x7FFFFFFF, fall back to def.
     */
    public static int parseInt(String num, int def) {
        int value = def;
        if (num == null || num.length() == 0) {
            return value;
        }

        final String s = num.trim();
        if (s.length() == 0) {
            return value;
        }

        try {
            if (s.startsWith("0x") || s.startsWith("0X")) {
                value = Integer.parseInt(s.substring(2), 16);
            } else {
                value = Integer.parseInt(s);
            }
        } catch (NumberFormatException nfe) {
            CamLog.w(TAG, "parseInt error str : " + s + ", def : " + def, nfe);
            value = def;
        }

        return value;
    }
}
