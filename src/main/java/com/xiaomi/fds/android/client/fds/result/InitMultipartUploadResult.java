/*
 * Result of starting a multipart upload. The bucket, object and upload id are set after
 * construction, and the upload id is the one value with a getter.
 */
package com.xiaomi.fds.android.client.fds.result;

public class InitMultipartUploadResult {
    private String bucketName;
    private String objectName;
    private String uploadId;

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
