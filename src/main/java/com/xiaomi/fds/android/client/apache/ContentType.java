/*
 * A fixed set of MIME-type constants: the private constructor allows no others, and toString
 * returns the bare type, so a constant concatenates straight into a header value.
 */
package com.xiaomi.fds.android.client.apache;

/**
 * The MIME types the client sends as Content-Type.
 */
public final class ContentType {
    public static final ContentType APPLICATION_JSON = new ContentType("application/json");
    public static final ContentType APPLICATION_OCTET_STREAM = new ContentType("application/octet-stream");

    private final String mimeType;

    private ContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String toString() {
        return mimeType;
    }
}
