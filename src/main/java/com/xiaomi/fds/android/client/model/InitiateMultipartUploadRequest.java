/*
 * An immutable request to start a multipart upload: the bucket, object name and metadata are fixed
 * in the constructor, and nothing here checks them for null.
 */
package com.xiaomi.fds.android.client.model;

public class InitiateMultipartUploadRequest {
    private final String bucketName;
    private final String objectName;
    private final FDSObjectMetadata objectMetadata;

    public InitiateMultipartUploadRequest(String bucketName, String objectName,
                                          FDSObjectMetadata objectMetadata) {
        this.bucketName = bucketName;
        this.objectName = objectName;
        this.objectMetadata = objectMetadata;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    public FDSObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
