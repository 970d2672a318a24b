/*
 * Request methods: FDSHttpClient sends name() as the verb, and Signer puts it on the signature's
 * first line.
 */
package com.xiaomi.fds.android.client.model;

public enum HttpMethod {
    GET,
    PUT,
    POST
}
