/*
 * A fluent upload request: each with method sets one field and returns the same object for
 * chaining. The stream is only held here; this class never reads or closes it.
 */
package com.xiaomi.fds.android.client.model;

import java.io.InputStream;

public class FDSPutObjectRequest {
    private String bucketName;
    private String objectName;
    private InputStream inputStream;
    /**
     * Stays 0, not -1, when withInputStream is never called.
     */
    private long inputStreamLength;
    /**
     * Null until withMetadata is called.
     */
    private FDSObjectMetadata metadata;

    public FDSPutObjectRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public FDSPutObjectRequest withObjectName(String objectName) {
        this.objectName = objectName;
        return this;
    }

    /**
     * A length of -1 means the length is not known.
     */
    public FDSPutObjectRequest withInputStream(InputStream inputStream, long length) {
        // The length is stored as passed and never checked against the stream.
        this.inputStream = inputStream;
        this.inputStreamLength = length;
        return this;
    }

    public FDSPutObjectRequest withMetadata(FDSObjectMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getInputStreamLength() {
        return inputStreamLength;
    }

    public FDSObjectMetadata getMetadata() {
        return metadata;
    }
}
