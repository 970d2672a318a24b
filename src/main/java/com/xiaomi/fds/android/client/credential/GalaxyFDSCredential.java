/*
 * An immutable pair: FDSHttpClient writes the id into the Authorization header and uses the secret
 * as the HMAC key.
 */
package com.xiaomi.fds.android.client.credential;

/**
 * The access id and secret that requests and presigned URIs are signed with.
 */
public class GalaxyFDSCredential {
    private final String accessId;
    private final String accessSecret;

    public GalaxyFDSCredential(String accessId, String accessSecret) {
        this.accessId = accessId;
        this.accessSecret = accessSecret;
    }

    public String getGalaxyAccessId() {
        return accessId;
    }

    public String getGalaxyAccessSecret() {
        return accessSecret;
    }
}
