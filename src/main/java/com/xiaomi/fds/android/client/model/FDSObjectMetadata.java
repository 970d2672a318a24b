/*
 * Collects metadata as header name/value pairs that FDSHttpClient copies into a request, where the
 * x- names also enter the signature.
 */
package com.xiaomi.fds.android.client.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Object metadata, kept as the request headers that carry it: user metadata as "x-meta-" + key,
 * the multipart upload mode as "x-multipart-upload-mode".
 */
public class FDSObjectMetadata {
    private static final String USER_METADATA_PREFIX = "x-meta-";
    private static final String MULTIPART_UPLOAD_MODE = "x-multipart-upload-mode";

    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public void addUserMetadata(String key, String value) {
        // Keys are lower-cased with Locale.US, so "Author" and "author" write the same header and
        // the later value wins; a null key throws NullPointerException.
        metadata.put(USER_METADATA_PREFIX + key.toLowerCase(Locale.US), value);
    }

    public void setMultipartUploadMode(String mode) {
        metadata.put(MULTIPART_UPLOAD_MODE, mode);
    }

    /**
     * Header name to value, in the order they were set.
     */
    public Map<String, String> getRawMetadata() {
        // A read-only view, not a copy, so entries added later show through.
        return Collections.unmodifiableMap(metadata);
    }
}
