/*
 * Stand-in for the device's poll(2) behind android.system.Os.poll (Os.poll goes to libcore's
 * Linux.poll, a native method that Robolectric answers with 0 at once): a Robolectric shadow of
 * libcore.io.Linux that polls the descriptors ShadowLocalServerSocket and ShadowLocalSocket hand
 * out, over the JDK's unix-domain socket channels. POLLIN is set when a client waits to be
 * accepted or data (or the peer's end) waits to be read; other descriptors get no events.
 * The shadow sits under Os.poll because Robolectric's ShadowOs (final) already shadows
 * android.system.Os; Robolectric's own shadow of Linux stays in force for every other member.
 */
package com.xiaomi.cameramind.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxPoll extends ShadowLinux {
    /** The channel behind each descriptor that the socket shadows hand out (non-blocking). */
    static final Map<FileDescriptor, SelectableChannel> CHANNELS = new ConcurrentHashMap<>();

    @Implementation
    protected int poll(StructPollfd[] fds, int timeoutMs) throws ErrnoException {
        try (Selector selector = Selector.open()) {
            int invalid = 0;
            for (StructPollfd pollFd : fds) {
                pollFd.revents = 0;
                SelectableChannel channel = CHANNELS.get(pollFd.fd);
                // A descriptor asked only for POLLOUT or other events gets no revents here, where
                // poll(2) would report a writable socket as POLLOUT.
                if (channel == null || (pollFd.events & OsConstants.POLLIN) == 0) {
                    continue;
                }
                try {
                    channel.register(selector, channel.validOps()
                            & (SelectionKey.OP_ACCEPT | SelectionKey.OP_READ), pollFd);
                } catch (ClosedChannelException e) {
                    pollFd.revents = (short) OsConstants.POLLNVAL;
                    invalid++;
                }
            }
            if (invalid > 0 || timeoutMs == 0) {
                selector.selectNow();
            } else {
                selector.select(Math.max(timeoutMs, 0));
            }
            // Only POLLIN is ever set on a ready descriptor. POLLHUP and POLLERR, which poll(2)
            // reports for a hung-up or failed descriptor even when they were not asked for, never
            // appear here.
            for (SelectionKey key : selector.selectedKeys()) {
                ((StructPollfd) key.attachment()).revents = (short) OsConstants.POLLIN;
            }
            return invalid + selector.selectedKeys().size();
        } catch (IOException e) {
            throw new ErrnoException("poll", OsConstants.EIO, e);
        }
    }

    /**
     * Waits up to {@code timeoutMs} (0: no limit) until {@code channel} is ready for {@code ops};
     * answers whether it is.
     */
    static boolean await(SelectableChannel channel, int ops, int timeoutMs) throws IOException {
        try (Selector selector = Selector.open()) {
            channel.register(selector, ops);
            return selector.select(timeoutMs) > 0;
        }
    }
}
