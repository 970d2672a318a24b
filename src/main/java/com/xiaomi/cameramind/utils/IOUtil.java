/*
 * Passes the Closeable straight to FileUtil.safeClose, which does the closing.
 */
package com.xiaomi.cameramind.utils;

import com.xiaomi.cameramind.intentaware.utils.FileUtil;

import java.io.Closeable;

public class IOUtil {
    public static void safeClose(Closeable stream) {
        FileUtil.safeClose(stream);
    }
}
