/*
 * The one signing algorithm; Signer passes name() to both Mac.getInstance and SecretKeySpec.
 */
package com.xiaomi.fds.android.client.auth.signature;

/**
 * Constant names are javax.crypto.Mac algorithm names.
 */
public enum SignAlgorithm {
    HmacSHA1
}
