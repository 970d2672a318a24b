/*
 * Checked, so each client call declares it; FDSHttpClient wraps signing failures in it, with the
 * GeneralSecurityException kept as the cause.
 */
package com.xiaomi.fds.android.client.exception;

/**
 * Thrown by the client calls when a request cannot be built, sent or read.
 */
public class GalaxyFDSClientException extends Exception {

    public GalaxyFDSClientException(String message) {
        super(message);
    }

    public GalaxyFDSClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public GalaxyFDSClientException(Throwable cause) {
        super(cause);
    }
}
