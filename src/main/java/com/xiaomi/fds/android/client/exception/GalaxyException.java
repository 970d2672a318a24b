/*
 * A checked exception that keeps the underlying failure as its cause, next to a message.
 */
package com.xiaomi.fds.android.client.exception;

/**
 * A failure while building a request locally, such as a bad URI or an unusable signing key.
 */
public class GalaxyException extends Exception {

    public GalaxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
