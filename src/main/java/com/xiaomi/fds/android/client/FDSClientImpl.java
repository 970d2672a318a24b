/*
 * Stores, fetches and lists objects in a bucket-based storage service over HTTP with OkHttp, and
 * also sets object ACLs and builds presigned URIs. Each request gets its URI from formatUri, and
 * fdsHttpClient then prepares and executes it. Files and streams no larger than one part go up in
 * a single PUT, or a POST when no object name is given. Larger ones use a fixed call order:
 * initMultipartUpload returns an upload id, uploadPart sends parts numbered from 1 with retries
 * and optional bandwidth throttling, and completeMultipartUpload sends the collected part results
 * as JSON. Downloads are written to a temp file that is handed back in the FDSResponse.
 */
package com.xiaomi.fds.android.client;

import com.xiaomi.fds.android.client.apache.ContentType;
import com.xiaomi.fds.android.client.apache.IOUtils;
import com.xiaomi.fds.android.client.auth.signature.SignAlgorithm;
import com.xiaomi.fds.android.client.auth.signature.Signer;
import com.xiaomi.fds.android.client.credential.GalaxyFDSCredential;
import com.xiaomi.fds.android.client.exception.GalaxyException;
import com.xiaomi.fds.android.client.exception.GalaxyFDSClientException;
import com.xiaomi.fds.android.client.fds.bean.GrantBean;
import com.xiaomi.fds.android.client.fds.bean.GranteeBean;
import com.xiaomi.fds.android.client.fds.bean.OwnerBean;
import com.xiaomi.fds.android.client.fds.model.AccessControlList;
import com.xiaomi.fds.android.client.fds.result.AccessControlPolicy;
import com.xiaomi.fds.android.client.fds.result.InitMultipartUploadResult;
import com.xiaomi.fds.android.client.fds.result.UploadPartResult;
import com.xiaomi.fds.android.client.fds.result.UploadPartResultList;
import com.xiaomi.fds.android.client.log.Log;
import com.xiaomi.fds.android.client.log.LogImpl;
import com.xiaomi.fds.android.client.model.FDSListObjectsRequest;
import com.xiaomi.fds.android.client.model.FDSObjectMetadata;
import com.xiaomi.fds.android.client.model.FDSPutObjectRequest;
import com.xiaomi.fds.android.client.model.HttpMethod;
import com.xiaomi.fds.android.client.model.InitiateMultipartUploadRequest;
import com.xiaomi.fds.android.client.network.FDSHttpClient;
import com.xiaomi.fds.android.client.network.FilePartRequestBody;
import com.xiaomi.fds.android.client.util.StringUtils;
import com.xiaomi.fds.android.client.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credential and configuration are fixed at construction; the HTTP helper is created once in init
 * and shared by every request method, so one instance keeps no per-request state.
 */
public class FDSClientImpl implements FDSClient {
    private final static Log LOG = new LogImpl();
    private final static String VERSION_ID = "versionId";
    public static final String ORG_ID_PARAM = "orgId";

    private final GalaxyFDSCredential credential;
    private final FDSClientConfiguration fdsConfig;
    /**
     * Built from the config, the credential, this client and the caller's OkHttpClient; every
     * upload, download, list and ACL call both prepares and executes its request through it.
     */
    private FDSHttpClient fdsHttpClient;

    /**
     * Default delimiter for the listObjects overloads that take none.
     */
    private String delimiter = "/";
    /**
     * Body type for the ACL JSON built by getJsonStringEntity(AccessControlPolicy, ...).
     */
    private MediaType JSON_MEDIATYPE = MediaType.parse("application/json; charset=UTF-8");

    public FDSClientImpl(GalaxyFDSCredential credential,
                         FDSClientConfiguration fdsConfig, OkHttpClient client) {
        // Both fields must be assigned before init runs, because init passes them to the HTTP
        // helper; in the opposite order the helper would receive nulls.
        this.credential = credential;
        this.fdsConfig = fdsConfig;
        init(client);
    }

    private void init(OkHttpClient client) {
        fdsHttpClient = new FDSHttpClient(fdsConfig, credential, this, client);
    }

    /**
     * Builds a request URI from the scheme, host and port of baseUri, the path "/" + resource and
     * a query of subresource names. Callers pass "bucket/object" or just the bucket as resource,
     * so the bucket stays in the path even when virtual addressing also puts it in the host. A
     * null varargs array gives a URI without a query. The multi-argument URI constructor quotes
     * characters that are not legal in the path or query. A URISyntaxException is logged and
     * rethrown as a GalaxyFDSClientException.
     */
    URI formatUri(String baseUri, String bucketName, String resource, final SubResource... subResourceParams) throws GalaxyFDSClientException {
        String subResource = null;
        if (subResourceParams != null) {
            for (SubResource param : subResourceParams) {
                // The first name starts the query and later ones are appended with '&', so ACL
                // alone gives a query of just its name, and two names give "first&second".
                if (subResource != null) {
                    subResource += "&" + param.getName();
                } else {
                    subResource = param.getName();
                }
            }
        }
        try {
            URI uri = new URI(baseUri);
            String schema = uri.getScheme();
            String host = uri.getHost();
            // getPort returns -1 when baseUri has no port, and the URI constructor below then
            // leaves the port out.
            int port = uri.getPort();

            // Virtual-host addressing applies only when the base host is exactly the configured
            // endpoint, the option is on, and a bucket other than "trash" is given; any other case
            // keeps the host as it is.
            if (host.equals(fdsConfig.getEndpoint())
                    && fdsConfig.shouldUseVirtualAddressing()
                    && !StringUtils.isEmpty(bucketName) && !bucketName.equals("trash")) {
                // For bucket "b" and endpoint host "h", the host becomes "b.h".
                host = String.format("%s.%s", bucketName, host, Locale.US);
            }

            return new URI(schema, null, host, port, "/" + resource, subResource, null);
        } catch (URISyntaxException e) {
            LOG.error("Invalid uri syntax", e);
            throw new GalaxyFDSClientException("Invalid uri syntax", e);
        }
    }

    /**
     * Wraps the stream in a request with length -1 (unknown). putObject(FDSPutObjectRequest) then
     * buffers at most one part from it before choosing between a single upload and multipart.
     */
    @Override
    public FDSResponse putObject(String bucketName, String objectName,
                                 InputStream input, FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        FDSPutObjectRequest putObjectRequest = new FDSPutObjectRequest()
                .withBucketName(bucketName)
                .withObjectName(objectName)
                .withInputStream(input, -1)
                .withMetadata(metadata);
        return putObject(putObjectRequest);
    }

    /**
     * Chooses the upload path by file size against the configured part size. With a part size of
     * 100, a 100-byte file goes in one request, while a 101-byte file goes multipart as parts of
     * 100 and 1.
     */
    private FDSResponse uploadLargeWithFile(String bucketName, String objectName,
                                            File file, FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        int partSize = fdsConfig.getPartSize();
        if (file.length() <= partSize) {
            return uploadWithFile(bucketName, objectName, file, metadata);
        } else {
            return uploadLargeWithFile(bucketName, objectName, file, -1, metadata);
        }
    }

    /**
     * Every stream upload goes through uploadLargeWithInputStream whatever its declared length;
     * the length is only passed on to the single-request path.
     */
    public FDSResponse putObject(FDSPutObjectRequest request) throws GalaxyFDSClientException {
        String bucketName = request.getBucketName();
        String objectName = request.getObjectName();
        InputStream inputstream = request.getInputStream();
        FDSObjectMetadata metadata = request.getMetadata();
        long contentLength = request.getInputStreamLength();
        return uploadLargeWithInputStream(bucketName, objectName, inputstream, contentLength, metadata);
    }

    /**
     * Multipart upload of a file, reading each part straight from disk at its offset. A length of
     * zero or less is rejected before any request is sent; java.io.File also reports 0 for a file
     * that does not exist. Only a DIRECT upload-mode marker goes with the init request; the
     * caller's metadata is sent with the completion request.
     */
    private FDSResponse uploadLargeWithFile(String bucketName, String objectName,
                                            File file, long contentLength, FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        long fileLength = file.length();
        if (fileLength <= 0) {
            throw new GalaxyFDSClientException("File length zero len "+fileLength+"");
        }
        int partSize = fdsConfig.getPartSize();
        FDSObjectMetadata tempMetadata = new FDSObjectMetadata();
        // A fresh metadata object carries the upload mode, so the caller's metadata is never
        // changed.
        tempMetadata.setMultipartUploadMode("DIRECT");
        long uploadDone = 0;
        long startTime = System.currentTimeMillis();
        InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucketName,
                objectName, tempMetadata);
        // A null result means the init call returned a status other than 200.
        InitMultipartUploadResult initMultipartUploadResult = initMultipartUpload(initiateMultipartUploadRequest);
        if (initMultipartUploadResult == null) {
            throw new GalaxyFDSClientException("Failed get upload id.");
        }

        String uploadId = initMultipartUploadResult.getUploadId();
        // initMultipartUpload fills the id with optString, which yields an empty string when the
        // reply lacks "uploadId"; both cases stop here before any part is sent.
        if (uploadId == null || uploadId.isEmpty()) {
            throw new GalaxyFDSClientException("Upload id was empty.");
        }

        List<UploadPartResult> uploadPartResultList = new ArrayList<UploadPartResult>();
        int partNumber = 1;
        while (true) {
            long remainSize = fileLength - uploadDone;
            // Each part is the smaller of partSize and the bytes left. For a 250-byte file and
            // part size 100 the parts are (offset 0, 100), (100, 100) and (200, 50).
            long len = remainSize > partSize ? partSize : remainSize;
            // A thrown exception is rethrown only once currentCount exceeds retryCount, so with
            // retryCount 2 attempts 1 and 2 are retried after the configured interval and attempt
            // 3 rethrows.
            int retryCount = fdsConfig.getRetryCount();
            UploadPartResult uploadPartResult;
            int currentCount = 0;

            do {
                currentCount++;
                try {
                    uploadPartResult = uploadPart(bucketName, objectName,
                            uploadId, partNumber, file, uploadDone, len);
                    long timeUsed = System.currentTimeMillis() - startTime;
                    // uploadDone still excludes the part just sent, so throttling paces against
                    // the bytes completed before this part.
                    limitUpload(uploadDone, fdsConfig.getUploadBandwidth(), timeUsed);
                    // A missing part result is retried at once while retries remain, then handled as a failure
                    if (uploadPartResult == null && retryCount > currentCount) {
                        continue;
                    }
                    if (uploadPartResult == null) {
                        // This exception is caught by the catch below like any other part failure,
                        // so it is still subject to the retry count check.
                        throw new GalaxyFDSClientException("upload part " + partNumber + " error.");
                    }
                    break;
                } catch (GalaxyFDSClientException e) {
                    if (retryCount < currentCount) {
                        throw e;
                    }
                    LOG.warn("retry time:" + currentCount);
                    try {
                        Thread.sleep(fdsConfig.getRetryIntervalMilliSec());
                    } catch (InterruptedException e1) {
                    }
                }
            } while (true);

            // Offsets and part numbers move forward only after a part succeeds, so a retried
            // attempt resends the same byte range under the same number.
            uploadDone += len;
            uploadPartResultList.add(uploadPartResult);
            partNumber++;
            // The 250-byte example ends after part 3, once uploadDone reaches 250.
            if (uploadDone >= fileLength) {
                break;
            }
        }
        UploadPartResultList uploadParts = new UploadPartResultList(uploadPartResultList);
        // Part results are sent in the order they were uploaded, which is ascending part number.
        return completeMultipartUpload(bucketName, objectName,
                uploadId, metadata, uploadParts);
    }

    /**
     * Multipart upload from a stream, using one partSize buffer that is refilled for every part.
     * The first read decides the path: fewer than partSize bytes means the stream has ended, and
     * those bytes go in a single request. A stream of exactly partSize bytes still goes multipart
     * as one part, because the next read returns 0 and ends the loop.
     */
    private FDSResponse uploadLargeWithInputStream(String bucketName, String objectName, InputStream inputStream, long contentLength,
                                                   FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        int partSize = fdsConfig.getPartSize();
        byte[] data = new byte[partSize];
        try {
            int len = readData(inputStream, data);
            if (len < partSize) {
                // Only the len bytes actually read are wrapped, so the single upload sends no
                // leftover zero bytes from the buffer.
                return uploadWithInputStream(bucketName, objectName, new ByteArrayInputStream(data, 0, len), contentLength, metadata, null);
            }
        } catch (IOException e) {
            throw new GalaxyFDSClientException(e);
        }


        FDSObjectMetadata tempMetadata = new FDSObjectMetadata();
        tempMetadata.setMultipartUploadMode("DIRECT");
        long uploadDone = 0;
        long startTime = System.currentTimeMillis();
        InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucketName,
                objectName, tempMetadata);
        InitMultipartUploadResult initMultipartUploadResult = initMultipartUpload(initiateMultipartUploadRequest);
        if (initMultipartUploadResult == null) {
            throw new GalaxyFDSClientException("Failed get upload id.");
        }

        String uploadId = initMultipartUploadResult.getUploadId();
        if (uploadId == null || uploadId.isEmpty()) {
            throw new GalaxyFDSClientException("Upload id was empty.");
        }

        List<UploadPartResult> uploadPartResultList = new ArrayList<UploadPartResult>();
        int partNumber = 1;
        // The first buffer was filled completely, so the first part is always a full partSize.
        int len = partSize;
        while (true) {
            int retryCount = fdsConfig.getRetryCount();
            UploadPartResult uploadPartResult;
            int currentCount = 0;

            do {
                currentCount++;
                try {
                    uploadPartResult = uploadPart(bucketName, objectName,
                            uploadId, partNumber, data, len);
                    long timeUsed = System.currentTimeMillis() - startTime;
                    limitUpload(uploadDone, fdsConfig.getUploadBandwidth(), timeUsed);
                    // A missing part result is retried at once while retries remain, then handled as a failure
                    if (uploadPartResult == null && retryCount > currentCount) {
                        continue;
                    }
                    if (uploadPartResult == null) {
                        throw new GalaxyFDSClientException("upload part " + partNumber + " error.");
                    }
                    break;
                } catch (GalaxyFDSClientException e) {
                    // Only rate limiting, server errors and errors without a status code are retried
                    Integer statusCode = Utils.getErrorCode(e.getMessage());
                    // For example, a 404 rethrows on the first attempt, while 503 and 429 go on to
                    // the retry-count check below.
                    if (statusCode != null && statusCode.intValue() != 429 && statusCode.intValue() < 500) {
                        throw e;
                    }
                    if (retryCount < currentCount) {
                        throw e;
                    }
                    LOG.warn("retry time:" + currentCount);
                    try {
                        Thread.sleep(fdsConfig.getRetryIntervalMilliSec());
                    } catch (InterruptedException e1) {
                    }
                }
            } while (true);

            // uploadDone counts bytes sent. It only affects throttling here, because the loop ends
            // on the stream, not on a length.
            uploadDone += len;
            uploadPartResultList.add(uploadPartResult);
            partNumber++;

            try {
                // The read result becomes the size of the next part. A stream of 250 bytes with
                // part size 100 gives parts of 100, 100 and 50, and then a read of 0 ends the
                // loop.
                if ((len = readData(inputStream, data)) <= 0) {
                    break;
                }
            } catch (IOException e) {
                throw new GalaxyFDSClientException(e);
            }
        }

        UploadPartResultList uploadParts = new UploadPartResultList(uploadPartResultList);
        return completeMultipartUpload(bucketName, objectName,
                uploadId, metadata, uploadParts);
    }

    /**
     * Ends a multipart upload with a PUT to the object's URI, carrying uploadId as a query
     * parameter and the JSON list of part results as the body. The caller's metadata goes along
     * with this request. Any status is returned in the FDSResponse with the body text, not checked
     * here. Any exception while sending or reading the response is wrapped in a
     * GalaxyFDSClientException.
     */
    public FDSResponse completeMultipartUpload(String bucketName, String objectName, String uploadId,
                                               FDSObjectMetadata metadata, UploadPartResultList uploadPartResultList) throws GalaxyFDSClientException {
        URI uri = formatUri(fdsConfig.getBaseUri(), bucketName, bucketName + "/" + objectName, (SubResource[]) null);
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        FDSResponse resp = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uploadId", uploadId);
        RequestBody requestEntity = getJsonStringEntity(uploadPartResultList, null);
        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.PUT,
                    contentType, metadata, params, null, requestEntity);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            resp = new FDSResponse(status);
            resp.setContent(response.body().string());
        } catch (final Exception e) {
            throw new GalaxyFDSClientException(e);
        } finally {
            // The body has already been read into a string, so closing here in finally releases
            // the connection on both success and failure.
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return resp;
    }

    /**
     * Serialises the part results as {"uploadPartResultList":[{partNumber, etag, partSize,
     * crc64Ecma, lastModified}, ...]}, keeping list order. The media type given is passed as-is to
     * RequestBody.create; the only caller here passes null.
     */
    private RequestBody getJsonStringEntity(UploadPartResultList entityContent, MediaType
            contentMediaType) throws GalaxyFDSClientException {
        JSONObject jsonObject = new JSONObject();
        JSONArray partResult = new JSONArray();
        try {
            for (UploadPartResult result : entityContent.getUploadPartResultList()) {
                JSONObject obj = new JSONObject();
                obj.put("partNumber", result.getPartNumber());
                obj.put("etag", result.getEtag());
                obj.put("partSize", result.getPartSize());
                obj.put("crc64Ecma", result.getCrc64Ecma());
                obj.put("lastModified", result.getLastModified());
                partResult.put(obj);
            }
            jsonObject.put("uploadPartResultList", partResult);
        } catch (JSONException e) {
            throw new GalaxyFDSClientException(e);
        }
        return RequestBody.create(contentMediaType, jsonObject.toString());
    }

    /**
     * Sends one part from a file. The file, start offset and length are passed to
     * FilePartRequestBody, so the bytes are taken from disk while the request is written. A result
     * is built only on status 200; any other status returns null, which the upload loops treat as
     * a failed attempt. Reply fields that are missing become "" or 0 through org.json's opt
     * accessors. Errors, including unparsable JSON, are wrapped in a GalaxyFDSClientException.
     */
    public UploadPartResult uploadPart(String bucketName, String objectName,
                                       String uploadId, int partNumber, File sourceFile,
                                       long start, long partSize) throws GalaxyFDSClientException {
        URI uri = formatUri(fdsConfig.getBaseUri(), bucketName, bucketName + "/" + objectName, (SubResource[]) null);
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        UploadPartResult result = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uploadId", uploadId);
        params.put("partNumber", String.valueOf(partNumber));

        RequestBody fileBody = new FilePartRequestBody(sourceFile, start, partSize);
        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.PUT,
                    contentType, null, params, null, fileBody);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            if (HttpURLConnection.HTTP_OK == status) {
                String content = response.body().string();
                JSONObject json = new JSONObject(content);
                result = new UploadPartResult();
                result.setEtag(json.optString("etag"));
                result.setCrc64Ecma(json.optLong("crc64Ecma"));
                result.setLastModified(json.optLong("lastModified"));
                result.setPartNumber(json.optInt("partNumber"));
                result.setPartSize(json.optInt("partSize"));
            }
        } catch (final Exception se) {
            throw new GalaxyFDSClientException(se);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Sends the first partSize bytes of data as one part, with the same status and result handling
     * as the file variant. The caller refills data only after this returns, so the buffer must not
     * be kept beyond the call.
     */
    public UploadPartResult uploadPart(String bucketName, String objectName,
                                       String uploadId, int partNumber, byte[] data,
                                       int partSize) throws GalaxyFDSClientException {
        URI uri = formatUri(fdsConfig.getBaseUri(), bucketName, bucketName + "/" + objectName, (SubResource[]) null);
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        UploadPartResult result = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uploadId", uploadId);
        params.put("partNumber", String.valueOf(partNumber));

        // The offset and length limit the body to the bytes read for this part, even when data is
        // larger.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), data, 0, partSize);
        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.PUT,
                    contentType, null, params, null, fileBody);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            if (HttpURLConnection.HTTP_OK == status) {
                String content = response.body().string();
                JSONObject json = new JSONObject(content);
                result = new UploadPartResult();
                result.setEtag(json.optString("etag"));
                result.setCrc64Ecma(json.optLong("crc64Ecma"));
                result.setLastModified(json.optLong("lastModified"));
                result.setPartNumber(json.optInt("partNumber"));
                result.setPartSize(json.optInt("partSize"));
            }
        } catch (final Exception se) {
            throw new GalaxyFDSClientException(se);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Unpacks the request object into the bucket, object and metadata overload.
     */
    private InitMultipartUploadResult initMultipartUpload(InitiateMultipartUploadRequest initiateMultipartUploadRequest)
            throws GalaxyFDSClientException {
        return initMultipartUpload(initiateMultipartUploadRequest.getBucketName(),
                initiateMultipartUploadRequest.getObjectName(), initiateMultipartUploadRequest.getObjectMetadata());
    }

    /**
     * Starts a multipart upload with an empty-bodied PUT to the object URI, with the UPLOADS
     * subresource as its query. It returns a result only on status 200 and null otherwise; callers
     * turn null into "Failed get upload id". Null metadata is replaced with an empty object before
     * the request is prepared.
     */
    private InitMultipartUploadResult initMultipartUpload(String bucketName, String objectName,
                                                          FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        URI uri = formatUri(fdsConfig.getBaseUri(), bucketName,
                bucketName + "/" + objectName, SubResource.UPLOADS);
        ContentType contentType = ContentType.APPLICATION_JSON;
        if (metadata == null) {
            metadata = new FDSObjectMetadata();
        }
        Response response = null;
        InitMultipartUploadResult result = null;

        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.PUT, contentType,
                    metadata, null, null, Util.EMPTY_REQUEST);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            if (HttpURLConnection.HTTP_OK == status) {
                String content = response.body().string();
                JSONObject json = new JSONObject(content);
                result = new InitMultipartUploadResult();
                result.setBucketName(json.optString("bucketName"));
                result.setObjectName(json.optString("objectName"));
                result.setUploadId(json.optString("uploadId"));
            }
        } catch (final Exception se) {
            throw new GalaxyFDSClientException(se);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Single-request upload of a whole stream. The stream is first read fully into memory, then
     * sent to the upload base URI rather than the general base URI. A null object name gives the
     * path "bucket/" and a POST; otherwise the request is a PUT. The status is returned in the
     * FDSResponse, not checked here.
     */
    private FDSResponse uploadWithInputStream(String bucketName, String objectName,
                                              InputStream input, long contentLength, FDSObjectMetadata metadata, String location)
            throws GalaxyFDSClientException {
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        URI uri = formatUri(fdsConfig.getUploadBaseUri(), bucketName, bucketName +
                "/" + (objectName == null ? "" : objectName), (SubResource[]) null);
        FDSResponse resp = null;

        byte[] buffer = null;
        try {
            buffer = IOUtils.toByteArray(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), buffer,
                0, buffer.length);
        HttpMethod m = objectName == null ? HttpMethod.POST : HttpMethod.PUT;

        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, m, contentType,
                    metadata, null, null, fileBody);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            resp = new FDSResponse(status);
            resp.setContent(response.body().string());
        } catch (final IOException e) {
            throw new GalaxyFDSClientException(e);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return resp;
    }

    /**
     * Fills data from the start until it is full or the stream returns -1, and returns the number
     * of bytes stored. A short read does not end the loop, only end of stream does. With a
     * 100-byte buffer and reads of 40, 30 and then -1, it returns 70; at immediate end of stream
     * it returns 0.
     */
    private int readData(InputStream inputStream, byte[] data) throws IOException {
        int len = 0;
        int readlen;
        while (len < data.length) {
            readlen = inputStream.read(data, len, data.length - len);

            if (readlen == -1) {
                break;
            }
            len += readlen;
        }
        return len;
    }

    /**
     * Throttles uploads to uploadBandwidth bytes per second by sleeping until elapsed time catches
     * up with the time the completed bytes should take. With 2,000,000 bytes done, a bandwidth of
     * 1,000,000 and 1,500 ms used, the target is 2,000 ms, so it sleeps 500 ms. A bandwidth of
     * zero or less disables throttling.
     */
    private void limitUpload(long uploadDone, long uploadBandwidth, long timeUsed) {
        if (uploadBandwidth > 0) {
            long sleepTimeInMs = 1000 * uploadDone / uploadBandwidth - timeUsed;
            if (sleepTimeInMs > 0) {
                try {
                    Thread.sleep(sleepTimeInMs);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Uploads a file without metadata, going multipart when it is larger than one part.
     */
    @Override
    public FDSResponse putObject(String bucketName, String objectName,
                                 File file) throws GalaxyFDSClientException {
        return uploadLargeWithFile(bucketName, objectName, file, null);
    }

    @Override
    public FDSResponse putObject(String bucketName, String objectName,
                                 File file, FDSObjectMetadata metadata) throws GalaxyFDSClientException {
        return uploadLargeWithFile(bucketName, objectName, file, metadata);
    }

    /**
     * Single-request upload of a whole file to the upload base URI. The file is handed to OkHttp
     * as the body, so it is read while the request is written rather than loaded into memory
     * first. A null object name selects POST to "bucket/"; otherwise the request is a PUT. Null
     * metadata is replaced with an empty object.
     */
    private FDSResponse uploadWithFile(String bucketName,
                                       String objectName, File file, FDSObjectMetadata metadata)
            throws GalaxyFDSClientException {
        ContentType contentType = ContentType.APPLICATION_OCTET_STREAM;
        if (metadata == null) {
            metadata = new FDSObjectMetadata();
        }
        URI uri = formatUri(fdsConfig.getUploadBaseUri(), bucketName,
                bucketName + "/" + (objectName == null ? "" : objectName), (SubResource[]) null);
        FDSResponse resp = null;
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        HttpMethod m = objectName == null ? HttpMethod.POST : HttpMethod.PUT;
        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, m, contentType,
                    metadata, null, null, fileBody);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            resp = new FDSResponse(status);
            resp.setContent(response.body().string());
        } catch (final Exception e) {
            throw new GalaxyFDSClientException(e);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return resp;
    }

    /**
     * Builds a presigned GET URI on the CDN base URI with the client's own credential. No
     * subresources, content type or MD5 are included, and signing errors come back as
     * GalaxyFDSClientException.
     */
    @Override
    public URI generatePresignedCdnUri(String bucketName, String objectName,
                                       Date expiration) throws GalaxyFDSClientException {
        try {
            return generatePresignedUri(fdsConfig.getCdnBaseUri(), bucketName, objectName,
                    null, null, expiration, HttpMethod.GET, credential.getGalaxyAccessId(),
                    credential.getGalaxyAccessSecret(), FDSHttpClient.SIGN_ALGORITHM);
        } catch (GalaxyException e) {
            throw new GalaxyFDSClientException(e);
        }
    }

    /**
     * Same as the CDN variant but on the general base URI and with the caller's HTTP method, which
     * is part of what gets signed.
     */
    @Override
    public URI generatePresignedUri(String bucketName, String objectName, Date expiration, HttpMethod httpMethod)
            throws GalaxyFDSClientException {
        try {
            return generatePresignedUri(fdsConfig.getBaseUri(), bucketName, objectName,
                    null, null, expiration, httpMethod, credential.getGalaxyAccessId(),
                    credential.getGalaxyAccessSecret(), FDSHttpClient.SIGN_ALGORITHM);
        } catch (GalaxyException e) {
            throw new GalaxyFDSClientException(e);
        }
    }

    /**
     * Forwards with no content MD5.
     */
    private URI generatePresignedUri(String baseUri, String bucketName, String objectName,
                                     List<String> subResources, String contentType, Date expiration,
                                     HttpMethod httpMethod, String accessId, String accessSecret, SignAlgorithm signAlgorithm)
            throws GalaxyException {
        return generatePresignedUri(baseUri, bucketName, objectName, subResources, contentType,
                null, expiration, httpMethod, accessId, accessSecret, signAlgorithm);
    }

    /**
     * Builds a presigned URI. The query starts with any subresources joined by '&', followed by
     * GalaxyAccessKeyId and Expires in epoch milliseconds. A signature is computed over that URI
     * plus the optional content-type and content-md5 headers, then appended URL-encoded. The
     * headers only feed the signature, so a request made with the URI must send matching values.
     * The virtual-host rule matches formatUri's, except that a bucket named "trash" is not
     * excluded.
     */
    private URI generatePresignedUri(String baseUri, String bucketName, String objectName,
                                     List<String> subResources, String contentType, String contentMD5,
                                     Date expiration, HttpMethod httpMethod, String accessId, String accessSecret,
                                     SignAlgorithm signAlgorithm) throws GalaxyException {
        URI encodedUri = null;
        try {
            // A null or empty object name gives a bucket-level path such as "/b"; otherwise the
            // path is "/b/name".
            String objectStr = (objectName == null || objectName.isEmpty()) ? "" : "/" + objectName;

            URI uri = new URI(baseUri);
            String host = uri.getHost();
            if (host.equals(fdsConfig.getEndpoint()) && fdsConfig.shouldUseVirtualAddressing() &&
                    !StringUtils.isEmpty(bucketName)) {
                host = String.format("%s.%s", bucketName, host, Locale.US);
            }

            if (subResources != null && !subResources.isEmpty()) {
                // With subresources ["acl"], the query is
                // "acl&GalaxyAccessKeyId=<id>&Expires=<ms>".
                encodedUri = new URI(uri.getScheme(), null, host, uri.getPort(),
                        "/" + bucketName + objectStr,
                        StringUtils.join(subResources, "&")
                                + "&GalaxyAccessKeyId="
                                + accessId
                                + "&"
                                + "Expires" + "="
                                + expiration.getTime(), null);
            } else {
                encodedUri = new URI(uri.getScheme(), null, host, uri.getPort(),
                        "/" + bucketName + objectStr,
                        "GalaxyAccessKeyId" + "="
                                + accessId + "&" + "Expires" + "="
                                + expiration.getTime(), null);
            }

            // The headers map stays null when neither value is given, and a LinkedHashMap keeps
            // content-type before content-md5.
            LinkedHashMap<String, String> headers = null;
            if (contentType != null && !contentType.isEmpty()) {
                headers = new LinkedHashMap<String, String>();
                headers.put("content-type", contentType);
            }

            if (contentMD5 != null && !contentMD5.isEmpty()) {
                if (headers == null) {
                    headers = new LinkedHashMap<String, String>();
                }
                headers.put("content-md5", contentMD5);
            }

            // Signing must come before the Signature parameter is appended, since the signed URI
            // must not contain its own signature.
            String signature = Signer.signToBase64(httpMethod,
                    encodedUri, headers, accessSecret, signAlgorithm);
            String uriWithSignature = encodedUri.toString()
                    + "&"
                    + "Signature"
                    + "="
                    + Utils.urlEncode(signature, "UTF-8");
            // The string is reparsed into a URI, so the encoded signature is kept as written.
            return new URI(uriWithSignature);
        } catch (URISyntaxException e) {
            LOG.error("Invalid URI syntax", e);
            throw new GalaxyException("Invalid URI syntax", e);
        } catch (InvalidKeyException e) {
            LOG.error("Invalid secret key spec", e);
            throw new GalaxyException("Invalid secret key spec", e);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Unsupported signature algorithm:" + signAlgorithm, e);
            throw new GalaxyException("Unsupported signature algorithm:" + signAlgorithm, e);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Failed to encode the url:" + encodedUri.toString(), e);
            throw new GalaxyException("Failed to encode the url:" + encodedUri.toString(), e);
        }
    }

    @Override
    public FDSResponse getObject(String bucketName, String objectName) throws GalaxyFDSClientException {
        // Downloads the whole object with no version and a start position of 0.
        return getObject(bucketName, objectName, null, 0);
    }

    /**
     * Downloads an object with a GET to the private download base URI. A negative position is
     * logged and rejected before any request. On status 200 the body goes to a temp file. On other
     * statuses the body text goes into the content, no file is set, and the status is returned
     * without an exception.
     */
    private FDSResponse getObject(String bucketName, String objectName, String versionId, long pos)
            throws GalaxyFDSClientException {
        if (pos < 0) {
            String errorMsg = "get object " + objectName + " from bucket " + bucketName + " failed"
                    + ", reason=invalid seek position:" + pos;
            LOG.error(errorMsg);
            throw new GalaxyFDSClientException(errorMsg);
        }
        URI uri = formatUri(fdsConfig.getPrivateDownloadBaseUri(), bucketName, bucketName + "/" + objectName, (SubResource[]) null);
        Response response = null;
        FDSResponse resp = null;
        File tempFile = null;
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.GET, null, null, null, null, null);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            resp = new FDSResponse(status);
            if (HttpURLConnection.HTTP_OK == status) {
                in = response.body().byteStream();
                // On status 200 the body is streamed to a temp file in getDownloadFileDir, named
                // bucket_object_*.tmp with each '/' as '_'. The file is kept, and the caller owns
                // it through resp.
                tempFile = File.createTempFile((bucketName + "_" + objectName).replace('/', '_') + "_", ".tmp", fdsConfig.getDownloadFileDir());
                fos = new FileOutputStream(tempFile);
                int len;
                byte[] buffer = new byte[4096];
                // The body is copied in 4096-byte chunks until the stream reports end of data.
                while (-1 != (len = in.read(buffer))) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                resp.setFile(tempFile);
            } else {
                String content = response.body().string();
                resp.setContent(content);
            }
            response.close();
        } catch (final Exception e) {
            // A partly written temp file is deleted when anything fails, so the caller never gets
            // a truncated download.
            if (tempFile != null) {
                tempFile.delete();
            }
            throw new GalaxyFDSClientException(e);
        } finally {
            // The input stream, response and file stream are closed in finally on every path; each
            // close error is ignored so the others still run.
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                }
            }
            if (response != null && response.body() != null) {
                response.close();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) {
                }
            }
        }
        return resp;
    }

    @Override
    public FDSResponse listObjects(String bucketName) throws GalaxyFDSClientException {
        // Lists the whole bucket with an empty prefix and the default "/" delimiter.
        return listObjects(bucketName, "", delimiter);
    }

    @Override
    public FDSResponse listObjects(String bucketName, String prefix)
            throws GalaxyFDSClientException {
        // Lists keys under the given prefix with the default "/" delimiter.
        return listObjects(bucketName, prefix, delimiter);
    }

    @Override
    public FDSResponse listObjects(String bucketName, String prefix, String delimiter)
            throws GalaxyFDSClientException {
        // Lists in the default order (reverse false).
        return listObjects(bucketName, prefix, delimiter, false);
    }

    @Override
    public FDSResponse listObjects(String bucketName, String prefix, String delimiter, boolean reverse) throws GalaxyFDSClientException {
        // Lists live objects (isBackup false).
        return listObjects(bucketName, prefix, delimiter, reverse, false);
    }

    @Override
    public FDSResponse listObjects(String bucketName, String prefix, String delimiter, boolean reverse, boolean isBackup)
            throws GalaxyFDSClientException {
        // Collects the arguments into a request object for the private overload, which sends them
        // as query parameters.
        FDSListObjectsRequest listObjectsRequest = new FDSListObjectsRequest(bucketName);
        listObjectsRequest.setPrefix(prefix);
        listObjectsRequest.setDelimiter(delimiter);
        listObjectsRequest.setReverse(reverse);
        listObjectsRequest.setBackup(isBackup);
        return listObjects(listObjectsRequest);
    }

    /**
     * Sends a GET on the bucket URI, with the bucket name alone as the path resource. Prefix,
     * reverse, isBackup and delimiter are always sent, and withMetaData is added with an empty
     * value only when the request asks for it. The listing comes back as the raw body text in the
     * FDSResponse with its status. Only IOException is wrapped here.
     */
    private FDSResponse listObjects(FDSListObjectsRequest listObjectsRequest) throws GalaxyFDSClientException {
        Response response = null;
        try {
            URI uri = formatUri(fdsConfig.getBaseUri(), listObjectsRequest.getBucketName(),
                    listObjectsRequest.getBucketName(), (SubResource[]) null);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("prefix", listObjectsRequest.getPrefix());
            params.put("reverse", String.valueOf(listObjectsRequest.isReverse()));
            params.put("isBackup", String.valueOf(listObjectsRequest.isBackup()));
            params.put("delimiter", listObjectsRequest.getDelimiter());
            if (listObjectsRequest.isWithMetaData()) {
                params.put("withMetaData", "");
            }
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.GET, null,
                    null, params, null, null);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            FDSResponse resp = new FDSResponse(status);
            resp.setContent(response.body().string());
            return resp;
        } catch (IOException e) {
            throw new GalaxyFDSClientException(e);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
    }

    /**
     * Sends an ACL that holds one grant: READ for the ALL_USERS group.
     */
    @Override
    public FDSResponse setPublic(String bucketName, String objectName)
            throws GalaxyFDSClientException {
        AccessControlList acl = new AccessControlList();
        acl.addGrant(new AccessControlList.Grant(
                AccessControlList.UserGroups.ALL_USERS.name(),
                AccessControlList.Permission.READ,
                AccessControlList.GrantType.GROUP
        ));
        return setObjectAcl(bucketName, objectName, acl);
    }

    @Override
    public FDSResponse setObjectAcl(String bucketName,
                                    String objectName, AccessControlList acl)
            throws GalaxyFDSClientException {
        // Sets the ACL without a version id, so no versionId parameter is sent.
        return setObjectAcl(bucketName, objectName, null, acl);
    }

    /**
     * Sends the ACL as a JSON policy with a PUT to the object's URI, using the ACL subresource as
     * its query. A versionId query parameter is added only when a version id is given. The status
     * and body text are returned in the FDSResponse, and any exception is wrapped in a
     * GalaxyFDSClientException.
     */
    @Override
    public FDSResponse setObjectAcl(String bucketName,
                                    String objectName, String versionId, AccessControlList acl)
            throws GalaxyFDSClientException {
        URI uri = formatUri(fdsConfig.getBaseUri(), bucketName, bucketName + "/" + objectName, SubResource.ACL);
        ContentType contentType = ContentType.APPLICATION_JSON;
        AccessControlPolicy acp = aclToAcp(acl);
        FDSResponse resp = null;
        HashMap<String, String> params = new HashMap<String, String>();
        if (versionId != null) {
            params.put(VERSION_ID, versionId);
        }
        RequestBody requestEntity = getJsonStringEntity(acp, ContentType.APPLICATION_JSON);
        Response response = null;
        try {
            Request request = fdsHttpClient.prepareRequestMethod(uri, HttpMethod.PUT, contentType,
                    null, params, null, requestEntity);
            response = fdsHttpClient.executeHttpRequest(request);
            final int status = response.code();
            resp = new FDSResponse(status);
            resp.setContent(response.body().string());
        } catch (Exception e) {
            throw new GalaxyFDSClientException(e);
        } finally {
            if (response != null && response.body() != null) {
                response.close();
            }
        }
        return resp;
    }

    /**
     * Converts the ACL into a policy whose owner id is this client's access id, keeping every
     * grant's grantee id, permission and type in list order. A null ACL gives a null policy.
     */
    private AccessControlPolicy aclToAcp(AccessControlList acl) {
        AccessControlPolicy acp = null;
        if (acl != null) {
            acp = new AccessControlPolicy();
            acp.setOwner(new OwnerBean(credential.getGalaxyAccessId()));
            List<GrantBean> grants = new ArrayList<GrantBean>(acl.getGrantList().size());
            for (AccessControlList.Grant g : acl.getGrantList()) {
                grants.add(new GrantBean(new GranteeBean(g.getGranteeId()), g.getPermission(), g.getType()));
            }
            acp.setAccessControlList(grants);
        }
        return acp;
    }

    /**
     * Serialises the policy as
     * {"owner":{"id":...},"accessControlList":[{"grantee":{"id":...},"permission":...,"type":...},
     * ...]}. The body always uses JSON_MEDIATYPE.
     */
    private RequestBody getJsonStringEntity(AccessControlPolicy acp, ContentType mediaType)
            throws GalaxyFDSClientException {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject ownerJsonObject = new JSONObject();
            ownerJsonObject.put("id", acp.getOwner().getId());
            jsonObject.put("owner", ownerJsonObject);

            JSONArray grants = new JSONArray();
            for (GrantBean grant : acp.getAccessControlList()) {
                JSONObject obj = new JSONObject();
                JSONObject granteeJsonObject = new JSONObject();
                granteeJsonObject.put("id", grant.getGrantee().getId());
                obj.put("grantee", granteeJsonObject);
                obj.put("permission", grant.getPermission());
                obj.put("type", grant.getType());
                grants.put(obj);
            }
            jsonObject.put("accessControlList", grants);
        } catch (JSONException e) {
            throw new GalaxyFDSClientException(e);
        }

        return RequestBody.create(JSON_MEDIATYPE, jsonObject.toString());
    }
}
