/*
 * A mutable listing request: the bucket is fixed at construction, prefix and delimiter stay null
 * until set, and the flags start false.
 */
package com.xiaomi.fds.android.client.model;

public class FDSListObjectsRequest {
    private final String bucketName;
    private String prefix;
    private String delimiter;
    private boolean reverse;
    private boolean backup;
    private boolean withMetaData;

    /**
     * The bucket name is the one value the constructor needs, and it cannot change afterwards.
     */
    public FDSListObjectsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Stored as given; null leaves the prefix unset.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public boolean isWithMetaData() {
        return withMetaData;
    }
}
