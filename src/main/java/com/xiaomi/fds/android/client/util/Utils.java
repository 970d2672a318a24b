/*
 * Helpers that pull an HTTP status out of an error message and URL-encode text with a named
 * charset.
 */
package com.xiaomi.fds.android.client.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {
    /**
     * An HTTP status is read only where a message names it, as in "status code: 403". Other
     * numbers, such as the part number in "upload part 2 error.", are not statuses.
     */
    private static final Pattern STATUS_CODE = Pattern.compile("\\bstatus code: ([1-5]\\d\\d)\\b");

    private Utils() {
    }

    /**
     * Returns the HTTP status a message names, or null when it names none.
     */
    public static Integer getErrorCode(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = STATUS_CODE.matcher(message);
        // Only the first match counts, so "status code: 503 then status code: 404" gives 503. A
        // number outside 100–599, or one followed by more digits as in "status code: 4031", does
        // not match and yields null.
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    public static String urlEncode(String s, String charset) throws UnsupportedEncodingException {
        // URLEncoder applies form encoding, so a space becomes + rather than %20. An unknown
        // charset name throws UnsupportedEncodingException.
        return URLEncoder.encode(s, charset);
    }
}
