/*
 * Connects JDK Unix domain socket clients to the path where the host's intentaware_socket server
 * listens, and exchanges length-prefixed JSON frames with it. Each Client runs a daemon thread
 * that reads frames into a queue and adds EOF when the connection ends; next() waits up to 10 s
 * for the head of that queue. The tests check client naming on identify, that bad frames close the
 * connection, forwarding between named clients, shell broadcasts and the kill broadcast sent on a
 * deadlock report. The clients of each test are closed afterwards, which also ends their reader
 * threads.
 */
package com.xiaomi.cameramind.intentaware;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.xiaomi.cameramind.host.CameraMindHost;
import com.xiaomi.cameramind.host.ShadowLocalServerSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Camera clients over intentaware_socket, each test through a JDK unix socket client. */
@RunWith(RobolectricTestRunner.class)
public class SocketServerTest {
    /**
     * The marker next() returns once the server has closed the connection or sent something that
     * is not a frame.
     */
    private static final String EOF = "EOF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so each test starts the host here and gets its
     * own client list.
     */
    private final CameraMindHost host = CameraMindHost.start();
    private final List<Client> clients = new ArrayList<>();

    @After
    public void closeClients() throws IOException {
        for (Client client : clients) {
            client.channel.close();
        }
    }

    @Test
    public void identifyRenamesClientAndSendsConfigReply() throws Exception {
        // The config item named sockettest supplies the value 7 that the identify reply carries.
        PolicyRules.load(tmp.getRoot(), "<policy path=\"test\"><config name=\"system_configuration\">"
                + "<item name=\"sockettest\" value=\"7\"/></config></policy>");
        Client client = connect();
        // Accepted under the name uid-pid.
        assertTrue(host.waitFor(() -> host.dumpsys("-clients").matches("(?s).*\\[(\\d+) +(\\d+) +\\1-\\2].*"), 10_000));

        // what 1005 names the client. The name used is the part after the last '/', so -clients
        // then lists sockettest.
        client.send(1005, "{\"my_name\":\"/system/bin/sockettest\"}");
        String reply = client.next();
        assertTrue(reply, reply.contains("\"what\":2006") && reply.contains("\"value\":\"7\""));
        assertTrue(host.dumpsys("-clients").contains(" sockettest]"));
    }

    @Test
    public void badMagicLengthOrJsonClosesConnection() throws Exception {
        // Three bad frames: a wrong magic byte, a 12-byte header with a length of -1 (set below at
        // offset 8), and the right magic with a body that is not JSON.
        byte[][] frames = {frame(0x41, "{\"what\":1003}"), Arrays.copyOf(frame(0x40, ""), 12), frame(0x40, "{x]")};
        ByteBuffer.wrap(frames[1]).putInt(8, -1);
        for (byte[] frame : frames) {
            // Each bad frame uses a new connection, because the server closes the connection after
            // each one.
            Client client = connect();
            client.write(frame);
            assertEquals(EOF, client.next());
        }
    }

    @Test
    public void forwardReachesNamedClientAndBroadcastReachesAll() throws Exception {
        Client a = identified("sockettest_a");
        Client b = identified("sockettest_b");

        a.send(2004, "{\"from\":\"sockettest_a\",\"to\":\"sockettest_b\",\"body\":{\"k\":1}}");
        // The forwarded frame reaches b with its what, from and body unchanged.
        String forwarded = b.next();
        assertTrue(forwarded, forwarded.contains("\"what\":2004")
                && forwarded.contains("\"from\":\"sockettest_a\"") && forwarded.contains("\"body\":{\"k\":1}"));

        host.dumpsys("-broadcast", "hello clients");
        // The shell's broadcast reaches every named client as plain text, not JSON.
        assertEquals("hello clients", a.next());
        assertEquals("hello clients", b.next());
    }

    @Test
    public void deadlockReportBroadcastsKillCameraService() throws Exception {
        List<Intent> received = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(receiver, new IntentFilter("com.android.camera.action.KILL_CAMERA_SERVICE"),
                Context.RECEIVER_NOT_EXPORTED);
        try {
            // Taken before the report is sent, so the time extra can be checked against it.
            long before = SystemClock.elapsedRealtime();
            // what 1011 with empty data is the deadlock report; the connection does not need to be
            // named first.
            connect().send(1011, "{}");
            assertTrue(host.waitFor(() -> !received.isEmpty(), 10_000));

            Intent intent = received.get(0);
            assertTrue(intent.getBooleanExtra("dump_backtrace", false));
            // The time extra lies at least 2000 ms after the moment before the report.
            assertTrue(intent.getLongExtra("time", 0) >= before + 2000);
            assertTrue(Arrays.asList(intent.getStringArrayExtra("process_name")).contains("cameraserver"));
        } finally {
            context.unregisterReceiver(receiver);
        }
    }

    private Client connect() throws IOException {
        // Connects over the JDK client to the filesystem path that pathOf gives for
        // intentaware_socket.
        Client client = new Client(SocketChannel.open(UnixDomainSocketAddress.of(
                ShadowLocalServerSocket.pathOf("intentaware_socket"))));
        clients.add(client);
        return client;
    }

    private Client identified(String name) throws Exception {
        Client client = connect();
        client.send(1005, "{\"my_name\":\"/system/bin/" + name + "\"}");
        // Waiting until -clients lists the name makes sure that messages addressed to it can be
        // resolved.
        assertTrue(host.waitFor(() -> host.dumpsys("-clients").contains(" " + name + "]"), 10_000));
        return client;
    }

    /** A frame as ClientConnection.readSocketMessage reads it. */
    private static byte[] frame(int magic, String json) {
        byte[] body = json.getBytes(UTF_8);
        // Layout, big-endian: byte 0 is the magic, bytes 1 to 3 stay zero, an int 1 at offset 4,
        // the body length at offset 8 and the body from offset 12. For example, frame(0x40, "{}")
        // is 14 bytes with length 2.
        return ByteBuffer.allocate(12 + body.length).put((byte) magic).position(4)
                .putInt(1).putInt(body.length).put(body).array();
    }

    /** A camera client: writes frames, reads what the app sends into a queue, EOF at the end. */
    private final class Client {
        final SocketChannel channel;
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        Client(SocketChannel channel) {
            this.channel = channel;
            Thread reader = new Thread(this::read, "socket-test-client");
            // As a daemon thread, a reader blocked on an open channel cannot keep the JVM running;
            // closeClients ends it by closing the channel.
            reader.setDaemon(true);
            reader.start();
        }

        /** Frames as ClientConnection reads them (magic 0x40, 3 bytes, session, length, JSON); else EOF. */
        private void read() {
            try {
                DataInputStream in = new DataInputStream(Channels.newInputStream(channel));
                // The int 0x40000000 is the magic 0x40 followed by three zero bytes; any other
                // header ends the loop.
                while (in.readInt() == 0x40000000) {
                    // The session int is read and dropped.
                    in.readInt();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    frames.add(new String(body, UTF_8));
                }
            } catch (IOException e) {
                // the connection ended
            }
            frames.add(EOF);
        }

        void write(byte[] frame) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            // A channel write may take only part of the buffer, so the loop keeps writing until
            // all of it is sent.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }

        void send(int what, String data) throws IOException {
            // Wraps data in the {"what":...,"data":...} envelope and sends it with the 0x40 magic.
            write(frame(0x40, "{\"what\":" + what + ",\"data\":" + data + "}"));
        }

        String next() {
            // Fails with "no frame" if nothing arrives within 10 000 ms; after that poll returns
            // the oldest frame, or EOF.
            assertTrue("no frame", host.waitFor(() -> !frames.isEmpty(), 10_000));
            return frames.poll();
        }
    }
}
