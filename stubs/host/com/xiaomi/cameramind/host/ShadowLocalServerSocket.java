/*
 * Stand-in for the device's abstract unix sockets, server side: a Robolectric shadow of
 * android.net.LocalServerSocket over the JDK's unix-domain socket channels. The abstract name is
 * mapped to a socket file of that name in the folder that the system property
 * cameramind.socket_dir names (default: a temp folder made once per run), and clients on this
 * machine connect to that file. Shadowed: the constructor taking a name, accept,
 * getFileDescriptor and close (the members the app calls).
 */
package com.xiaomi.cameramind.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /** The system property naming the folder of the socket files. */
    public static final String SOCKET_DIR = "cameramind.socket_dir";

    private static Path sTempDir;

    private final FileDescriptor mFd = new FileDescriptor();
    private ServerSocketChannel mChannel;
    private Path mPath;

    /** The socket file that the abstract name {@code name} is mapped to. */
    public static synchronized Path pathOf(String name) throws IOException {
        String dir = System.getProperty(SOCKET_DIR);
        if (dir != null) {
            return Paths.get(dir, name);
        }
        if (sTempDir == null) {
            sTempDir = Files.createTempDirectory("cameramind-socket");
            sTempDir.toFile().deleteOnExit();
        }
        return sTempDir.resolve(name);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Any existing file of the name is deleted before binding, so a second server of the same
        // name in one run takes the name over. On a device, binding an abstract name that is
        // already in use fails with an IOException.
        mPath = pathOf(name);
        // An abstract name is gone with its process; a socket file left by an earlier run is not.
        Files.deleteIfExists(mPath);
        Files.createDirectories(mPath.getParent());
        mChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mChannel.bind(UnixDomainSocketAddress.of(mPath), 50);
        mPath.toFile().deleteOnExit();
        mChannel.configureBlocking(false);
        ShadowLinuxPoll.CHANNELS.put(mFd, mChannel);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        SocketChannel channel;
        while ((channel = mChannel.accept()) == null) {
            ShadowLinuxPoll.await(mChannel, SelectionKey.OP_ACCEPT, 0);
        }
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).attach(channel);
        return socket;
    }

    /**
     * This descriptor holds no open OS descriptor of its own, unlike a device's. It serves only as
     * the key that ShadowLinuxPoll looks the channel up by.
     */
    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return mFd;
    }

    @Implementation
    protected void close() throws IOException {
        ShadowLinuxPoll.CHANNELS.remove(mFd);
        mChannel.close();
        Files.deleteIfExists(mPath);
    }
}
