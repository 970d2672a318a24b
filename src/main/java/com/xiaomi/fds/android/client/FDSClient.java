package com.xiaomi.fds.android.client;

import com.xiaomi.fds.android.client.exception.GalaxyFDSClientException;
import com.xiaomi.fds.android.client.fds.model.AccessControlList;
import com.xiaomi.fds.android.client.model.FDSObjectMetadata;
import com.xiaomi.fds.android.client.model.HttpMethod;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;

/**
 * GalaxyFDS的客户端
 */
public interface FDSClient {

    /**
     * Uploads the specified input stream and object metadata to
     * Galaxy File DataStorage under the specified bucket and object name.
     *
     * @param bucketName
     *            The name of an existing bucket, to which you have Write
     *            permission.
     *
     * @param objectName
     *            The key to use in the specified bucket.
     *
     * @param input
     *            The input stream containing the data to upload to Galaxy File DataStorage.
     *
     * @param metadata
     *            Additional information about the newly uploaded object. May be null.
     */
    FDSResponse putObject(String bucketName, String objectName, InputStream input, FDSObjectMetadata metadata)
            throws GalaxyFDSClientException;

    /**
     * Uploads the specified file to Galaxy File DataStorage under the specified bucket and key name.
     *
     * @param bucketName
     *            The name of an existing bucket, to which you have Write permission.
     *
     * @param objectName
     *            The key to use in the specified bucket.
     *
     * @param input
     *            The file containing the data to upload to Galaxy File DataStorage.
     *
     * @param metadata
     *            Additional information about the newly uploaded object. May be null.
     */
    FDSResponse putObject(String bucketName, String objectName, File input, FDSObjectMetadata metadata)
            throws GalaxyFDSClientException;

    /**
     * Uploads the specified file to Galaxy File DataStorage under the specified bucket and key name.
     *
     * @param bucketName
     *            The name of an existing bucket, to which you have Write
     *            permission.
     *
     * @param objectName
     *            The key to use in the specified bucket.
     *
     * @param input
     *            The file containing the data to upload to Galaxy File DataStorage.
     */
    FDSResponse putObject(String bucketName, String objectName, File input)
            throws GalaxyFDSClientException;

    /**
     * Gets the object stored in Galaxy File DataStorage under the specified bucket and key.
     *
     * @param bucketName
     *            The name of the bucket containing the desired object.
     * @param objectName
     *            The key in the specified bucket under which the object is
     *            stored.
     *
     */
    FDSResponse getObject(String bucketName, String objectName)
            throws GalaxyFDSClientException;

    /**
     * Sets the specified object's ACL, overriding the current ACL.
     *
     * @param bucketName
     *            The name of the bucket containing the object whose ACL is
     *            being set.
     * @param objectName
     *            The key in the specified bucket whose ACL is being set.
     * @param acl
     *            The ACL to set for the specified object.
     *
     * @see AccessControlList
     */
    FDSResponse setObjectAcl(String bucketName, String objectName, AccessControlList acl)
            throws GalaxyFDSClientException;

    /**
     * Sets the specified object's ACL, overriding the current ACL.
     *
     * @param bucketName
     *            The name of the bucket containing the object whose ACL is
     *            being set.
     * @param objectName
     *            The key in the specified bucket whose ACL is being set.
     * @param versionId
     *            The version ID of the object version whose ACL is being set.
     * @param acl
     *            The ACL to set for the specified object.
     *
     * @see AccessControlList
     */
    FDSResponse setObjectAcl(String bucketName, String objectName, String versionId, AccessControlList acl)
            throws GalaxyFDSClientException;

    /**
     * Sets the specified object's ACL to public, which means everyone can read
     * this object.
     *
     * @param bucketName
     *            The name of the bucket containing the object whose ACL is
     *            being set.
     * @param objectName
     *            The key in the specified bucket whose ACL is being set.
     */
    FDSResponse setPublic(String bucketName, String objectName)
            throws GalaxyFDSClientException;

    /**
     * Generates pre-signed URIs.
     *
     * @param bucketName
     *            The name of an existing bucket.
     *
     * @param objectName
     *            The key to use in the specified bucket.
     *
     * @param expiration
     *            The expiration time of the pre-signed URIs. Accesses with
     *            pre-signed URIs after this time will be denied.
     * @param httpMethod
     *            The HTTP method verb to use for this URI.
     */
    URI generatePresignedUri(String bucketName, String objectName, Date expiration, HttpMethod httpMethod)
            throws GalaxyFDSClientException;

    /**
     * Generates CDN pre-signed URI.
     *
     * @param bucketName
     *            The name of an existing bucket.
     *
     * @param objectName
     *            The key to use in the specified bucket.
     *
     * @param expiration
     *            The expiration time of the pre-signed URIs. Accesses with
     *            pre-signed URIs after this time will be denied.
     */
    URI generatePresignedCdnUri(String bucketName, String objectName, Date expiration)
            throws GalaxyFDSClientException;

    /**
     * List objects in a bucket.
     */
    FDSResponse listObjects(String bucketName) throws GalaxyFDSClientException;

    /**
     * List objects under {@code prefix} in a bucket.
     */
    FDSResponse listObjects(String bucketName, String prefix) throws GalaxyFDSClientException;

    /**
     * List objects under {@code prefix} in a bucket, names grouped at {@code delimiter}.
     */
    FDSResponse listObjects(String bucketName, String prefix, String delimiter) throws GalaxyFDSClientException;

    /**
     * 根据参数列出Objects列表
     * @param bucketName
     * @param prefix 前缀
     * @param delimiter names are grouped at this string, like folders
     * @param reverse list in reverse order
     * @param isBackup sent as the isBackup parameter
     */
    FDSResponse listObjects(String bucketName,String prefix,String delimiter,boolean reverse,boolean isBackup)throws GalaxyFDSClientException;

    /**
     * List objects under {@code prefix} in a bucket, names grouped at {@code delimiter}, in reverse order or not.
     */
    FDSResponse listObjects(String bucketName, String prefix, String delimiter, boolean reverse) throws GalaxyFDSClientException;
}
