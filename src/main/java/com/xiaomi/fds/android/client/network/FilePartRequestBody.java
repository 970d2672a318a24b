/*
 * Streams one byte range of a file as an OkHttp request body of type application/octet-stream, and
 * reports the range length as its content length. Each writeTo call opens the file again, seeks to
 * the start offset and copies exactly length bytes into the sink. Because of this, the same body
 * can be written more than once.
 */
package com.xiaomi.fds.android.client.network;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The bytes [start, start + length) of a file. Every writeTo reads the file again, so a retried
 * request sends the same part.
 */
public class FilePartRequestBody extends RequestBody {
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final File file;
    private final long start;
    private final long length;

    public FilePartRequestBody(File file, long start, long length) {
        this.file = file;
        this.start = start;
        this.length = length;
    }

    @Override
    public MediaType contentType() {
        return OCTET_STREAM;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            byte[] buffer = new byte[8192];
            long remain = length;
            while (remain > 0) {
                // Each read asks for at most 8192 bytes or the remaining count, whichever is
                // smaller. For a 10000-byte part the reads ask for 8192 and then 1808, so the int
                // cast never truncates.
                int len = raf.read(buffer, 0, (int) Math.min(buffer.length, remain));
                // A file shorter than start + length fails here, rather than sending fewer bytes
                // than contentLength promised.
                if (len == -1) {
                    throw new IOException("File " + file + " ended before byte " + (start + length));
                }
                sink.write(buffer, 0, len);
                remain -= len;
            }
        }
    }
}
