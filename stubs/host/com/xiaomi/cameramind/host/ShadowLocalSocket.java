/*
 * Stand-in for the device's abstract unix sockets, connection side: a Robolectric shadow of
 * android.net.LocalSocket for the sockets that ShadowLocalServerSocket.accept hands out, over a
 * JDK unix-domain socket channel. Shadowed: the streams (blocking, reads limited by
 * setSoTimeout), setSoTimeout, getPeerCredentials, getFileDescriptor, shutdownInput,
 * shutdownOutput and close (the members the app calls). Peer credentials: the uid is the
 * kernel's (SO_PEERCRED through the JDK, which names the user); the JDK does not give the peer's
 * pid, so pid is 0.
 */
package com.xiaomi.cameramind.host;

import android.net.Credentials;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import jdk.net.ExtendedSocketOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private final FileDescriptor mFd = new FileDescriptor();
    private SocketChannel mChannel;
    private volatile int mSoTimeout;

    private final InputStream mIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            int n;
            while ((n = mChannel.read(buffer)) == 0 && len > 0) {
                if (!ShadowLinuxPoll.await(mChannel, SelectionKey.OP_READ, mSoTimeout)) {
                    throw new SocketTimeoutException("read timed out after " + mSoTimeout + " ms");
                }
            }
            return n;
        }
    };

    private final OutputStream mOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            while (buffer.hasRemaining()) {
                if (mChannel.write(buffer) == 0) {
                    // Writes wait here without limit, because setSoTimeout here bounds only reads.
                    // On a device, setSoTimeout sets the send timeout too.
                    ShadowLinuxPoll.await(mChannel, SelectionKey.OP_WRITE, 0);
                }
            }
        }
    };

    /** Puts an accepted channel behind this socket. */
    void attach(SocketChannel channel) throws IOException {
        channel.configureBlocking(false);
        mChannel = channel;
        ShadowLinuxPoll.CHANNELS.put(mFd, channel);
    }

    @Implementation
    protected InputStream getInputStream() {
        return mIn;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return mOut;
    }

    @Implementation
    protected void setSoTimeout(int n) {
        mSoTimeout = n;
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        // The gid is always 0 here, not the peer's group as on a device. A user that is neither a
        // number nor found in /etc/passwd gives uid -1.
        String user = mChannel.getOption(ExtendedSocketOptions.SO_PEERCRED).user().getName();
        return new Credentials(0, uidOf(user), 0);
    }

    /** The uid of a user as the JDK names it: by its passwd entry, or its number when it has none. */
    private static int uidOf(String user) throws IOException {
        if (user.matches("\\d+")) {
            return Integer.parseInt(user);
        }
        for (String line : Files.readAllLines(Paths.get("/etc/passwd"))) {
            String[] fields = line.split(":");
            if (fields.length > 2 && fields[0].equals(user)) {
                return Integer.parseInt(fields[2]);
            }
        }
        return -1;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return mFd;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        mChannel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        mChannel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        ShadowLinuxPoll.CHANNELS.remove(mFd);
        mChannel.close();
    }
}
