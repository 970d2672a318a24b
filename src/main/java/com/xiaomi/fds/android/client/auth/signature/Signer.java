/*
 * Computes a request signature as a Base64 HMAC over a canonical string built from the method,
 * selected headers and the URI. signToBase64 keys the Mac with the UTF-8 bytes of the secret, and
 * stringToSign normalises header names and splits the query, so equal requests always give the
 * same bytes.
 */
package com.xiaomi.fds.android.client.auth.signature;

import com.xiaomi.fds.android.client.model.HttpMethod;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with an HMAC of the secret over these lines:
 * <pre>
 * method
 * content-md5 header
 * content-type header
 * the query's Expires if it has one, else the date header
 * each x-* header as name:value, names lower case and sorted
 * raw path, then "?" and the query's parameters but Signature, sorted, when there are any
 * </pre>
 * A missing header gives an empty line.
 */
public final class Signer {

    private Signer() {
    }

    public static String signToBase64(HttpMethod method, URI uri, Map<String, String> headers,
                                      String secret, SignAlgorithm algorithm)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Mac.getInstance throws NoSuchAlgorithmException if the platform lacks the algorithm;
        // HmacSHA1 gives 20 bytes, which Base64 writes as 28 characters with padding.
        Mac mac = Mac.getInstance(algorithm.name());
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm.name()));
        byte[] sign = mac.doFinal(stringToSign(method, uri, headers).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(sign);
    }

    private static String stringToSign(HttpMethod method, URI uri, Map<String, String> headers) {
        // Lower-casing with Locale.US keeps names stable whatever the default locale is. The
        // TreeMap sorts the names, and of two that differ only in case, the later one in the
        // input's iteration wins.
        TreeMap<String, String> lower = new TreeMap<String, String>();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                lower.put(e.getKey().toLowerCase(Locale.US), e.getValue());
            }
        }
        List<String> params = new ArrayList<String>();
        String expires = null;
        if (uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                // Parameters are matched and kept raw, still percent-encoded, just as they appear
                // in the query.
                if (param.startsWith("Signature=")) {
                    continue;
                }
                if (param.startsWith("Expires=")) {
                    expires = param.substring("Expires=".length());
                }
                params.add(param);
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(method.name()).append('\n');
        sb.append(valueOf(lower.get("content-md5"))).append('\n');
        sb.append(valueOf(lower.get("content-type"))).append('\n');
        // Example: a GET of /example/docs/hello.txt?acl with content-type application/json, date D
        // and X-Meta-Author example. It signs "GET", "", "application/json", "D",
        // "x-meta-author:example" and "/example/docs/hello.txt?acl", joined by newlines.
        sb.append(expires != null ? expires : valueOf(lower.get("date"))).append('\n');
        for (Map.Entry<String, String> e : lower.entrySet()) {
            if (e.getKey().startsWith("x-")) {
                sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            }
        }
        sb.append(uri.getRawPath());
        if (!params.isEmpty()) {
            // The sort is on whole name=value strings, so the result does not depend on the order
            // in which the query was written.
            Collections.sort(params);
            sb.append('?').append(String.join("&", params));
        }
        return sb.toString();
    }

    private static String valueOf(String s) {
        return s == null ? "" : s;
    }
}
