/*
 * Runs FDSClientImpl against an in-process StorageServer over real HTTP on 127.0.0.1. An OkHttp
 * interceptor records each request's path and query in sent and, when fault is set, hands the call
 * to it. This lets tests count requests by substring and inject failures or rewritten requests.
 * Stored objects are checked by reading them straight from the server with HttpURLConnection,
 * without the client.
 */
package com.xiaomi.fds.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xiaomi.fds.android.client.credential.GalaxyFDSCredential;
import com.xiaomi.fds.android.client.exception.GalaxyFDSClientException;
import com.xiaomi.fds.android.client.model.FDSObjectMetadata;
import com.xiaomi.fds.android.client.model.HttpMethod;
import com.xiaomi.fds.stub.StorageServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client's calls against the local storage server, on a free port with its files in a temp
 * folder. Parts are 1000 bytes, so 2500 bytes go up in three parts.
 */
public class FDSClientImplTest {
    private static final String BUCKET = "test";
    /**
     * Objects of PART - 1 bytes stay under the part size and go up in one request.
     */
    private static final int PART = 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StorageServer server;
    private FDSClientConfiguration config;
    private FDSClientImpl client;
    /** Path and query of every request sent, in order. */
    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    /** When set, answers or alters requests in place of the plain chain. */
    private volatile Interceptor fault;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take a free port, which is read back with getPort.
        server = new StorageServer(0, tmp.newFolder("server"));
        server.start();
        config = new FDSClientConfiguration("http://127.0.0.1:" + server.getPort());
        config.setPartSize(PART);
        // A 1 ms retry interval keeps the retry tests fast.
        config.setRetryIntervalMilliSec(1);
        config.setDownloadFileDir(tmp.newFolder("downloads"));
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // A request without a query is recorded as path?null, which no counted substring
            // contains.
            sent.add(request.url().encodedPath() + "?" + request.url().encodedQuery());
            // Read once into a local, so one request sees a single value even if a test swaps it.
            Interceptor f = fault;
            return f != null ? f.intercept(chain) : chain.proceed(request);
        }).build();
        // The access key id "id" appears again in the ACL owner and in the presigned query checked
        // below.
        client = new FDSClientImpl(new GalaxyFDSCredential("id", "secret"), config, http);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void putSingleSendsStreamWithMetadataAndPostsFileUnderNewName() throws Exception {
        byte[] data = bytes(PART - 1);
        FDSObjectMetadata metadata = new FDSObjectMetadata();
        metadata.addUserMetadata("owner", "tester");
        FDSResponse put = client.putObject(BUCKET, "a/small.bin", new ByteArrayInputStream(data), metadata);
        assertEquals(200, put.code());
        HttpURLConnection conn = open("/test/a/small.bin");
        assertEquals("tester", conn.getHeaderField("x-meta-owner"));
        assertArrayEquals(data, read(conn));

        // With a null object name the server chooses one and returns it as objectName in the JSON
        // body.
        put = client.putObject(BUCKET, null, file(data));
        assertEquals(200, put.code());
        String name = new JSONObject(put.content()).getString("objectName");
        assertArrayEquals(data, read(open("/test/" + name)));
        // No ?uploads request means neither upload started a multipart upload.
        assertEquals(0, count("?uploads"));
    }

    @Test
    public void putMultipartJoinsPartsOfFileAndStream() throws Exception {
        byte[] data = bytes(2 * PART + 500);
        FDSObjectMetadata metadata = new FDSObjectMetadata();
        metadata.addUserMetadata("owner", "tester");
        assertEquals(200, client.putObject(BUCKET, "big/file.bin", file(data), metadata).code());
        // Null metadata is accepted, and the stream still goes up in parts.
        assertEquals(200, client.putObject(BUCKET, "big/stream.bin", new ByteArrayInputStream(data), null).code());

        // Three parts for each of the two uploads give six part requests.
        assertEquals(6, count("partNumber="));
        HttpURLConnection conn = open("/test/big/file.bin");
        assertEquals("tester", conn.getHeaderField("x-meta-owner"));
        assertArrayEquals(data, read(conn));
        assertArrayEquals(data, read(open("/test/big/stream.bin")));
    }

    @Test
    public void getWritesObjectToDownloadFolder() throws Exception {
        byte[] data = bytes(300);
        client.putObject(BUCKET, "dir/x.bin", new ByteArrayInputStream(data), null);

        FDSResponse get = client.getObject(BUCKET, "dir/x.bin");
        assertEquals(200, get.code());
        // The downloaded file is written directly in the configured download folder.
        assertEquals(config.getDownloadFileDir(), get.file().getParentFile());
        assertArrayEquals(data, Files.readAllBytes(get.file().toPath()));
    }

    @Test
    public void listGroupsNamesAtDelimiterUnderPrefix() throws Exception {
        for (String name : new String[] {"a/1", "a/2", "a/b/3", "c"}) {
            client.putObject(BUCKET, name, new ByteArrayInputStream(bytes(10)), null);
        }

        JSONObject root = new JSONObject(client.listObjects(BUCKET).content());
        // Names fold at '/': at the root, a/1, a/2 and a/b/3 become the prefix a/, while under a/
        // only a/b/3 folds into a/b/.
        assertEquals("[a/]", strings(root.getJSONArray("commonPrefixes"), null).toString());
        assertEquals("[c]", strings(root.getJSONArray("objects"), "name").toString());
        JSONObject a = new JSONObject(client.listObjects(BUCKET, "a/").content());
        assertEquals("[a/b/]", strings(a.getJSONArray("commonPrefixes"), null).toString());
        assertEquals("[a/1, a/2]", strings(a.getJSONArray("objects"), "name").toString());
    }

    @Test
    public void setPublicStoresReadGrantForAllUsers() throws Exception {
        client.putObject(BUCKET, "p.txt", new ByteArrayInputStream(bytes(10)), null);

        assertEquals(200, client.setPublic(BUCKET, "p.txt").code());
        // ?acl asks the server for the stored access control policy as JSON.
        JSONObject acp = new JSONObject(new String(read(open("/test/p.txt?acl")), "UTF-8"));
        assertEquals("id", acp.getJSONObject("owner").getString("id"));
        JSONObject grant = acp.getJSONArray("accessControlList").getJSONObject(0);
        assertEquals("ALL_USERS", grant.getJSONObject("grantee").getString("id"));
        assertEquals("READ", grant.getString("permission"));
        assertEquals("GROUP", grant.getString("type"));

        // A request that fails on the way is thrown, not answered with null.
        fault = chain -> {
            // Every request now fails before it reaches the server.
            throw new IOException("connection reset");
        };
        try {
            client.setPublic(BUCKET, "p.txt");
            fail("a failed ACL request must not pass unnoticed");
        } catch (GalaxyFDSClientException expected) {
            // The transport's IOException is kept as the cause.
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void presignedUrisUseBaseAndCdnHosts() throws Exception {
        byte[] data = bytes(10);
        client.putObject(BUCKET, "p.txt", new ByteArrayInputStream(data), null);
        // This is set after the client was built, so the CDN URI shows that the client sees later
        // changes to the shared configuration.
        config.setCdnBaseUri("http://cdn.invalid");
        Date expiration = new Date(System.currentTimeMillis() + 60000);

        URI uri = client.generatePresignedUri(BUCKET, "p.txt", expiration, HttpMethod.GET);
        URI cdn = client.generatePresignedCdnUri(BUCKET, "p.txt", expiration);
        assertEquals("cdn.invalid", cdn.getHost());
        assertEquals("/test/p.txt", uri.getPath());
        // Expires carries the expiration in milliseconds, the value of getTime.
        assertTrue(uri.getQuery(), uri.getQuery().matches(
                "GalaxyAccessKeyId=id&Expires=" + expiration.getTime() + "&Signature=.+"));
        // The presigned URI alone, without the client, fetches the object.
        assertArrayEquals(data, read((HttpURLConnection) uri.toURL().openConnection()));
    }

    @Test
    public void nonOkAnswerIsReturnedWithItsContent() throws Exception {
        // A missing object gives 404, no downloaded file, and the server's error text as content.
        FDSResponse get = client.getObject(BUCKET, "missing");

        assertEquals(404, get.code());
        assertNull(get.file());
        assertTrue(get.content(), get.content().contains("No such object"));
    }

    @Test
    public void failedPartIsSentAgain() throws Exception {
        byte[] data = bytes(2 * PART + 500);
        fault = chain -> {
            Request request = chain.request();
            // count already includes this request, because the interceptor records it first. The
            // first try of part 2 counts 1 and gets 500, the retry counts 2 and passes, and the
            // second upload repeats this at 3 and 4.
            if ("2".equals(request.url().queryParameter("partNumber")) && count("partNumber=2") % 2 == 1) {
                return answer(request, 500);
            }
            return chain.proceed(request);
        };

        assertEquals(200, client.putObject(BUCKET, "f.bin", file(data)).code());
        assertEquals(200, client.putObject(BUCKET, "s.bin", new ByteArrayInputStream(data), null).code());
        assertEquals(4, count("partNumber=2"));
        assertArrayEquals(data, read(open("/test/f.bin")));
        assertArrayEquals(data, read(open("/test/s.bin")));
    }

    @Test
    public void partRejectedEveryTimeFailsTheUploadAfterItsRetries() throws Exception {
        fault = chain -> {
            Request request = chain.request();
            if ("2".equals(request.url().queryParameter("partNumber"))) {
                // Every try of part 2, retries included, goes out with uploadId 0, so each one is
                // refused and the client runs out of retries.
                request = request.newBuilder()
                        .url(request.url().newBuilder().setQueryParameter("uploadId", "0").build()).build();
            }
            return chain.proceed(request);
        };

        try {
            client.putObject(BUCKET, "s.bin", new ByteArrayInputStream(bytes(2 * PART + 500)), null);
            fail("a part answered 404 every time must fail the upload");
        } catch (GalaxyFDSClientException expected) {
            assertEquals("upload part 2 error.", expected.getMessage());
        }
        // One first try plus getRetryCount retries of part 2.
        assertEquals(config.getRetryCount() + 1, count("partNumber=2"));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes the same size give the same bytes in every run.
        new Random(n).nextBytes(b);
        return b;
    }

    private File file(byte[] data) throws IOException {
        // newFile without a name creates a file with a fresh unique name.
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    private int count(String part) {
        int n = 0;
        // A synchronized list must be locked by hand while it is iterated.
        synchronized (sent) {
            for (String s : sent) {
                if (s.contains(part)) {
                    n++;
                }
            }
        }
        return n;
    }

    private HttpURLConnection open(String pathAndQuery) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + pathAndQuery).openConnection();
    }

    private static byte[] read(HttpURLConnection conn) throws IOException {
        // Fails the test on any status but 200 before reading the body.
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The array's strings, or with a key each element's string under it. */
    private static List<String> strings(JSONArray array, String key) throws Exception {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(key == null ? array.getString(i) : array.getJSONObject(i).getString(key));
        }
        return strings;
    }

    private static Response answer(Request request, int code) {
        // Answers without reaching the server, with an empty body.
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code)
                .message("fault").body(ResponseBody.create(null, "")).build();
    }
}
