/*
 * Wraps the cameramind native library. The library is loaded once when the class initialises, and
 * the Java entry points are guarded with that load result before they forward file encryption and
 * decryption, eBPF registration, layer frame-rate queries and the viptask call to native methods.
 * The eBPF setup is initialised lazily on the first register or unregister call. Three private
 * static callbacks turn native process events into EventMessages posted on the shared event bus.
 * The public node natives have no guard, so calling them without the library throws
 * UnsatisfiedLinkError.
 */
package com.xiaomi.cameramind.utils;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;

import java.io.File;

public class TextFileNativeUtils {
    public static final String TAG = "TextFileNativeUtils";

    private static final int Version = 20231025;
    private static boolean sLibloaded = false;
    private static boolean sEbpfInited = false;
    static {
        try {
            System.loadLibrary("cameramind");
            sLibloaded = true;
            CamLog.i(TAG, "load native library success!");
        } catch (UnsatisfiedLinkError ule) {
            CamLog.e("JNI", "Could not load native library: camdaemon " + ule);
            sLibloaded = false;
        } catch (Exception e) {
            sLibloaded = false;
        }
    }

    public static boolean libloaded() {
        return sLibloaded;
    }

    /**
     * read encrypted file from path.
     */
    public static String readEncryptedFile(String path) {
        // Returns null when the library is missing, the file does not exist, or the native read
        // gives null; otherwise the text is trimmed of surrounding whitespace.
        if (libloaded()) {
            File f = new File(path);
            if (!f.exists()) {
                CamLog.e(TAG, "error! file not found. " + path);
                return null;
            }
            final String content = nativeReadEncryptedFile(path);
            return content != null ? content.trim() : content;
        } else {
            CamLog.e(TAG, "error! jni lib not found.");
        }
        return null;
    }
    /**
     * encrypted file.
     */
    public static boolean encryptedFile(String inPath, String outPath) {
        if (libloaded()) {
            File f = new File(inPath);
            if (!f.exists()) {
                CamLog.e(TAG, "error! file not found. " + inPath);
                return false;
            }
            // Only the input path is checked; outPath is passed to native code as given.
            return nativeEncryptFile(inPath, outPath);
        } else {
            CamLog.e(TAG, "error! jni lib not found.");
        }
        return false;
    }

    public static void registerEbpf(int type) {
        if (!libloaded()) {
            CamLog.e(TAG, "Error, jni lib not load");
            return;
        }
        // The init runs until it succeeds once; a non-zero result leaves sEbpfInited false so the
        // next call retries, and the registration is skipped.
        if (!sEbpfInited) {
            int ret = native_init_ebpf();
            if (ret != 0) {
                CamLog.e(TAG, "error, init ebpf fail. " + ret);
                return;
            }
            sEbpfInited = true;
        }
        native_register_ebpf(type);
    }

    public static void unRegisterEbpf(int type) {
        if (!libloaded()) {
            CamLog.e(TAG, "Error, jni lib not load");
            return;
        }
        // Uses the same lazy init as registerEbpf, so unregistering first still initialises eBPF.
        if (!sEbpfInited) {
            int ret = native_init_ebpf();
            if (ret != 0) {
                CamLog.e(TAG, "error, init ebpf fail. " + ret);
                return;
            }
            sEbpfInited = true;
        }
        native_unregister_ebpf(type);
    }

    public static float getLayerFps(String layerName) {
        if (!libloaded()) {
            CamLog.e(TAG, "Error, jni lib not load");
            // 0 doubles as the failure value, so callers cannot tell a missing library from a real
            // 0 fps result.
            return 0f;
        }
        return native_get_layer_fps(layerName);
    }

    public static float enableViptask(float fps) {
        if (!libloaded()) {
            CamLog.e(TAG, "Error, jni lib not load");
            return 0f;
        }
        return native_enable_viptask(fps);
    }

    /**
     * When a process is created, an event is generated. Called from native code.
     * @param pid
     * @param comm
     */
    private static int processProcCreate(int pid, String comm) {
        // Copies the pid into arg1 and the command name into name under WHAT_EBPF_PROC_CREATE; the
        // return value is always 0.
        CamLog.d(TAG, "processProcCreate pid : " + pid + ", comm : " + comm);
        EventMessage eventMessage = EventMessage.obtain();
        eventMessage.what = WhatDefine.WHAT_EBPF_PROC_CREATE;
        eventMessage.arg1 = pid;
        eventMessage.name = comm;
        CameraMindContext.getEventBus().post(eventMessage);
        return 0;
    }

    /**
     * When a process exits, an event is generated. Called from native code.
     * @param pid
     * @param comm
     */
    private static int processProcExit(int pid, String comm) {
        // Mirrors processProcCreate but is tagged WHAT_EBPF_PROC_EXIT, so subscribers tell
        // creation and exit apart by the what field.
        CamLog.d(TAG, "processProcExit pid : " + pid + ", comm : " + comm);
        EventMessage eventMessage = EventMessage.obtain();
        eventMessage.what = WhatDefine.WHAT_EBPF_PROC_EXIT;
        eventMessage.arg1 = pid;
        eventMessage.name = comm;
        CameraMindContext.getEventBus().post(eventMessage);
        return 0;
    }

    private static int procCpuSetChange(int pid, String path) {
        // Here name carries the path reported by native code rather than a command name.
        CamLog.d(TAG, "procCpuSetChange pid : " + pid + ", path : " + path);
        EventMessage eventMessage = EventMessage.obtain();
        eventMessage.what = WhatDefine.WHAT_EBPF_PROC_CPUSET_CHANGE;
        eventMessage.arg1 = pid;
        eventMessage.name = path;
        CameraMindContext.getEventBus().post(eventMessage);
        return 0;
    }

    private static native String nativeReadEncryptedFile(String path);
    private static native boolean nativeEncryptFile(String inPath, String outPath);
    private static native int native_init_ebpf();
    private static native int native_register_ebpf(int type);
    private static native int native_unregister_ebpf(int type);
    public static native int open_node(String path);
    public static native String read_node(int fd);
    public static native int write_node(int fd, String value);
    public static native int close_node(int fd);
    public static native float native_get_layer_fps(String layerName);
    public static native float native_enable_viptask(float fps);
}
