/*
 * A mutable record of one uploaded part, filled through setters; fields never set stay 0 or null.
 */
package com.xiaomi.fds.android.client.fds.result;

public class UploadPartResult {
    private int partNumber;
    private String etag;
    /**
     * This is a long, so part sizes beyond int range fit, unlike the int part size in
     * FDSClientConfiguration.
     */
    private long partSize;
    /**
     * Stored in a signed long, so a 64-bit checksum with its top bit set reads as negative.
     */
    private long crc64Ecma;
    private long lastModified;

    public int getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(int partNumber) {
        this.partNumber = partNumber;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public long getCrc64Ecma() {
        return crc64Ecma;
    }

    public void setCrc64Ecma(long crc64Ecma) {
        this.crc64Ecma = crc64Ecma;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
