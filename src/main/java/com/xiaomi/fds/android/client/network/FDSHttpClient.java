/*
 * Turns a URI, method, metadata and extra headers into a signed OkHttp Request, then runs it
 * synchronously. prepareRequestMethod gathers every header into one map and signs that map
 * together with the final URL. It then copies the same map into the request, so the headers signed
 * and the headers sent match. executeHttpRequest only runs the request it is given, so the two are
 * called in that order.
 */
package com.xiaomi.fds.android.client.network;

import com.xiaomi.fds.android.client.FDSClientConfiguration;
import com.xiaomi.fds.android.client.FDSClientImpl;
import com.xiaomi.fds.android.client.apache.ContentType;
import com.xiaomi.fds.android.client.auth.signature.SignAlgorithm;
import com.xiaomi.fds.android.client.auth.signature.Signer;
import com.xiaomi.fds.android.client.credential.GalaxyFDSCredential;
import com.xiaomi.fds.android.client.exception.GalaxyFDSClientException;
import com.xiaomi.fds.android.client.model.FDSObjectMetadata;
import com.xiaomi.fds.android.client.model.HttpMethod;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds and signs the client's requests and sends them. A response comes back whatever its
 * status; callers read code() themselves.
 */
public class FDSHttpClient {
    public static final SignAlgorithm SIGN_ALGORITHM = SignAlgorithm.HmacSHA1;

    private final GalaxyFDSCredential credential;
    private final OkHttpClient client;

    /**
     * A null client gets a default OkHttpClient. config and fdsClient go unused: callers pass
     * whole URIs.
     */
    public FDSHttpClient(FDSClientConfiguration config, GalaxyFDSCredential credential,
                         FDSClientImpl fdsClient, OkHttpClient client) {
        this.credential = credential;
        this.client = client != null ? client : new OkHttpClient();
    }

    /**
     * params are added to the uri's query, null values as empty ones. The content type sent is
     * the body's own when it has one, else contentType. The metadata and the headers are sent
     * as headers, and all of them with the date enter the signature in the Authorization header.
     */
    public Request prepareRequestMethod(URI uri, HttpMethod method, ContentType contentType,
                                        FDSObjectMetadata metadata, Map<String, String> params,
                                        Map<String, String> headers, RequestBody body)
            throws GalaxyFDSClientException {
        // HttpUrl.get throws IllegalArgumentException for a URI that is not http or https.
        HttpUrl url = HttpUrl.get(uri);
        if (params != null) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // addQueryParameter percent-encodes each pair, and the signature later reads that
                // encoded query.
                urlBuilder.addQueryParameter(param.getKey(),
                        param.getValue() == null ? "" : param.getValue());
            }
            url = urlBuilder.build();
        }

        LinkedHashMap<String, String> allHeaders = new LinkedHashMap<String, String>();
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. The
        // pattern gives English day and month names and a time in GMT.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        allHeaders.put("date", format.format(new Date()));
        if (body != null && body.contentType() != null) {
            allHeaders.put("content-type", body.contentType().toString());
        } else if (contentType != null) {
            allHeaders.put("content-type", contentType.getMimeType());
        }
        if (metadata != null) {
            // Metadata goes in after date and content type, and caller headers go in last; the
            // later of two equal names wins, so a caller can override any of them.
            allHeaders.putAll(metadata.getRawMetadata());
        }
        if (headers != null) {
            allHeaders.putAll(headers);
        }

        String signature;
        try {
            // The URL is signed after the params are added, so they are part of the signed query;
            // Authorization is added afterwards and is not signed.
            signature = Signer.signToBase64(method, url.uri(), allHeaders,
                    credential.getGalaxyAccessSecret(), SIGN_ALGORITHM);
        } catch (GeneralSecurityException e) {
            throw new GalaxyFDSClientException("Failed to sign the request", e);
        }

        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : allHeaders.entrySet()) {
            // header() replaces any earlier value whose name matches ignoring case, so the request
            // keeps the value the signature saw.
            builder.header(header.getKey(), header.getValue());
        }
        builder.header("Authorization", SIGN_ALGORITHM.name() + " "
                + credential.getGalaxyAccessId() + ":" + signature);
        // OkHttp rejects a null body for PUT and POST, and any body for GET.
        return builder.method(method.name(), body).build();
    }

    public Response executeHttpRequest(Request request) throws IOException {
        // Blocks until the response arrives. Any status comes back, an IOException comes only on a
        // network failure, and the caller must close the response.
        return client.newCall(request).execute();
    }
}
