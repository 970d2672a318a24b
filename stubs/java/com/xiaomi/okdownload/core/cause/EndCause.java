/*
 * Stand-in for com.xiaomi.okdownload.core.cause.EndCause (see OkDownloadInitializer): how a
 * download ended.
 */
package com.xiaomi.okdownload.core.cause;

public enum EndCause {
    COMPLETED,
    ERROR
}
