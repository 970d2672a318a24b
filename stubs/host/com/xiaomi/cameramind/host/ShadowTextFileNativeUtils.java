/*
 * Stand-in for the app's JNI library "cameramind" (libcameramind.so on a device), as a Robolectric
 * shadow of TextFileNativeUtils' native methods. Node calls do plain file IO on the path given
 * (without /dev/cam_msger they fail as on a device without that node); eBPF, layer fps and vip
 * task answer plain values and keep what they were given. The policy decrypt and encrypt decode
 * and encode nothing: they always report failure.
 */
package com.xiaomi.cameramind.host;

import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextFileNativeUtils.class, isInAndroidSdk = false)
public class ShadowTextFileNativeUtils {
    private static final Map<Integer, RandomAccessFile> sNodes = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextFd = new AtomicInteger(3);
    private static final Set<Integer> sEbpfTypes = new TreeSet<>();
    private static volatile float sViptaskFps;

    /** Decrypts nothing: answers null, as the library does when it cannot read the file. */
    @Implementation
    protected static String nativeReadEncryptedFile(String path) {
        return null;
    }

    /** Encrypts nothing: answers false and writes no file. */
    @Implementation
    protected static boolean nativeEncryptFile(String inPath, String outPath) {
        return false;
    }

    @Implementation
    protected static int native_init_ebpf() {
        return 0;
    }

    @Implementation
    protected static int native_register_ebpf(int type) {
        synchronized (sEbpfTypes) {
            sEbpfTypes.add(type);
        }
        return 0;
    }

    @Implementation
    protected static int native_unregister_ebpf(int type) {
        synchronized (sEbpfTypes) {
            sEbpfTypes.remove(type);
        }
        return 0;
    }

    /** Opens an existing file for reading and writing; answers its handle, or -1. */
    @Implementation
    protected static int open_node(String path) {
        try {
            // Only a regular file passes isFile, so a character device node, such as the node the
            // library opens on a device, gives -1 here.
            if (path == null || !new java.io.File(path).isFile()) {
                return -1;
            }
            int fd = sNextFd.getAndIncrement();
            sNodes.put(fd, new RandomAccessFile(path, "rw"));
            return fd;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Reads what is left from the handle's offset; null on a bad handle or an error. */
    @Implementation
    protected static String read_node(int fd) {
        RandomAccessFile file = sNodes.get(fd);
        if (file == null) {
            return null;
        }
        try {
            byte[] bytes = new byte[(int) Math.max(0, file.length() - file.getFilePointer())];
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text at the handle's offset; answers the bytes written, or -1. */
    @Implementation
    protected static int write_node(int fd, String value) {
        RandomAccessFile file = sNodes.get(fd);
        if (file == null || value == null) {
            return -1;
        }
        try {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            file.write(bytes);
            return bytes.length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int close_node(int fd) {
        RandomAccessFile file = sNodes.remove(fd);
        if (file == null) {
            return -1;
        }
        try {
            file.close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** No layer is composed here: 0 fps. */
    @Implementation
    protected static float native_get_layer_fps(String layerName) {
        return 0f;
    }

    @Implementation
    protected static float native_enable_viptask(float fps) {
        sViptaskFps = fps;
        return 0f;
    }

    /** The eBPF monitor types registered now. */
    public static Set<Integer> getEbpfTypes() {
        synchronized (sEbpfTypes) {
            return new TreeSet<>(sEbpfTypes);
        }
    }

    /** The fps last given to the vip task call. */
    public static float getViptaskFps() {
        return sViptaskFps;
    }
}
