/*
 * A mutable settings holder that the client reads. The base URI and its host are fixed in the
 * constructor; the part size, retry interval, CDN base and download folder have defaults and
 * setters. The setters store values as given, with no range checks.
 */
package com.xiaomi.fds.android.client;

import java.io.File;
import java.net.URI;

/**
 * Where the client sends its requests and how it splits and retries uploads. Every request goes
 * to the base URI given, bucket in the path; presigned CDN URIs use the CDN base URI, which is the
 * base URI unless set.
 */
public class FDSClientConfiguration {
    private final String baseUri;
    private final String endpoint;
    private String cdnBaseUri;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes.
     */
    private int partSize = 4 * 1024 * 1024;
    /**
     * With 3 retries, a part is sent at most 4 times.
     */
    private int retryCount = 3;
    private long retryIntervalMilliSec = 1000;
    private File downloadFileDir;

    /**
     * @param baseUri scheme, host and port, such as "http://127.0.0.1:8080"
     */
    public FDSClientConfiguration(String baseUri) {
        this.baseUri = baseUri;
        this.endpoint = URI.create(baseUri).getHost();
        // Copied once here, so only setCdnBaseUri can make the two differ.
        this.cdnBaseUri = baseUri;
    }

    /**
     * The host name of the base URI.
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * The bucket always goes in the path, never in the host name.
     */
    public boolean shouldUseVirtualAddressing() {
        return false;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String getUploadBaseUri() {
        return baseUri;
    }

    public String getPrivateDownloadBaseUri() {
        return baseUri;
    }

    public String getCdnBaseUri() {
        return cdnBaseUri;
    }

    public void setCdnBaseUri(String cdnBaseUri) {
        this.cdnBaseUri = cdnBaseUri;
    }

    /**
     * Uploads longer than this many bytes go in parts of this size.
     */
    public int getPartSize() {
        return partSize;
    }

    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    /**
     * How many more times a failed part is sent.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public long getRetryIntervalMilliSec() {
        return retryIntervalMilliSec;
    }

    public void setRetryIntervalMilliSec(long retryIntervalMilliSec) {
        this.retryIntervalMilliSec = retryIntervalMilliSec;
    }

    /**
     * Upload rate limit in bytes per second; 0 is no limit.
     */
    public long getUploadBandwidth() {
        // This always returns 0, so this setting never throttles uploads.
        return 0;
    }

    /**
     * Where downloads are written; null is the system's temp folder.
     */
    public File getDownloadFileDir() {
        return downloadFileDir;
    }

    public void setDownloadFileDir(File downloadFileDir) {
        this.downloadFileDir = downloadFileDir;
    }
}
