/*
 * Stream helper built only on java.io.
 */
package com.xiaomi.fds.android.client.apache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Reads the stream to its end. The stream is left open.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Reads in 8192-byte chunks until read returns -1, so it blocks on a stream that never
        // ends and holds all the content in memory; an empty stream gives an empty array.
        while ((len = input.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
