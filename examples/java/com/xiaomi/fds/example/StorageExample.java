/*
 * Runs each storage client call once, in order, against one bucket and prints each response's
 * status code and body. Later steps use what earlier ones made: the listings, setPublic and the
 * presigned URI all name objects from the two uploads. The download checks the large upload by
 * comparing MD5 digests.
 */
package com.xiaomi.fds.example;

import com.xiaomi.fds.android.client.FDSClient;
import com.xiaomi.fds.android.client.FDSClientConfiguration;
import com.xiaomi.fds.android.client.FDSClientImpl;
import com.xiaomi.fds.android.client.FDSResponse;
import com.xiaomi.fds.android.client.credential.GalaxyFDSCredential;
import com.xiaomi.fds.android.client.model.FDSObjectMetadata;
import com.xiaomi.fds.android.client.model.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

import okhttp3.OkHttpClient;

/**
 * The storage client's calls, one after another, against a server given by its address:
 * a small upload from a stream, a large one from a file that goes up in parts, a download, two
 * listings, making an object public and a presigned URI.
 * Run: StorageExample http://127.0.0.1:8080
 */
public class StorageExample {

    public static void main(String[] args) throws Exception {
        // With no argument the client talks to port 8080 on the local machine.
        String address = args.length > 0 ? args[0] : "http://127.0.0.1:8080";
        String bucket = "example";
        FDSClientConfiguration config = new FDSClientConfiguration(address);
        FDSClient client = new FDSClientImpl(new GalaxyFDSCredential("example-id", "example-secret"),
                config, new OkHttpClient());

        byte[] text = "Hello from the storage client.\n".getBytes(StandardCharsets.UTF_8);
        FDSObjectMetadata metadata = new FDSObjectMetadata();
        metadata.addUserMetadata("author", "example");
        FDSResponse put = client.putObject(bucket, "docs/hello.txt", new ByteArrayInputStream(text), metadata);
        System.out.println("put docs/hello.txt (" + text.length + " bytes): " + put.code() + " " + put.content());

        File large = File.createTempFile("large", ".bin");
        large.deleteOnExit();
        // With the default part size of 4194304 bytes, this is 8389608 bytes: two full parts plus
        // a 1000-byte tail, so the upload goes in parts.
        byte[] bytes = new byte[config.getPartSize() * 2 + 1000];
        // The fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(bytes);
        Files.write(large.toPath(), bytes);
        put = client.putObject(bucket, "media/large.bin", large);
        System.out.println("put media/large.bin (" + bytes.length + " bytes, parts of "
                + config.getPartSize() + "): " + put.code() + " " + put.content());

        FDSResponse get = client.getObject(bucket, "media/large.bin");
        // The download arrives as a file, which is read whole here; matching digests show that the
        // parts were joined in order.
        byte[] got = Files.readAllBytes(get.file().toPath());
        System.out.println("get media/large.bin: " + get.code() + ", " + got.length + " bytes, md5 "
                + md5(got) + " (uploaded " + md5(bytes) + ")");
        // The downloaded file is removed at once, while the temp upload file waits for
        // deleteOnExit.
        get.file().delete();

        System.out.println("list /: " + client.listObjects(bucket).content());
        System.out.println("list docs/: " + client.listObjects(bucket, "docs/").content());

        FDSResponse acl = client.setPublic(bucket, "docs/hello.txt");
        System.out.println("setPublic docs/hello.txt: " + acl.code() + " " + acl.content());

        // 3600 * 1000 ms is one hour, and the product fits in an int before it is added to the
        // long time.
        Date expiration = new Date(System.currentTimeMillis() + 3600 * 1000);
        System.out.println("presigned GET: "
                + client.generatePresignedUri(bucket, "docs/hello.txt", expiration, HttpMethod.GET));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // %02x prints a byte as unsigned, so -1 becomes ff and every byte gives two digits, which
        // makes a 32-character MD5 string.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
