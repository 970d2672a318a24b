/*
 * Lazily creates one shared worker HandlerThread and hands out the thread, a Handler on its
 * looper, and an Executor backed by that Handler. Work posted through either the Handler or the
 * Executor runs one item at a time on that same thread.
 */
package com.xiaomi.cameramind;

import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

public class IntentAwareThread extends HandlerThread {
    private static IntentAwareThread sInstance;
    private static Handler sHandler;
    private static HandlerExecutor sHandlerExecutor;

    private IntentAwareThread() {
        super("CamDaemonServiceWorkThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
    }

    private static Handler makeSharedHandler(Looper looper) {
        return new Handler(looper);
    }

    /**
     * Callers must hold the class lock, which all three getters do, so only one thread is ever
     * created. getLooper is called only after start, and it waits until the looper exists.
     */
    private static void ensureThreadLocked() {
        if (sInstance == null) {
            sInstance = new IntentAwareThread();
            sInstance.start();
            sHandler = makeSharedHandler(sInstance.getLooper());
            sHandlerExecutor = new HandlerExecutor(sHandler);
        }
    }

    public static IntentAwareThread get() {
        synchronized (IntentAwareThread.class) {
            ensureThreadLocked();
            return sInstance;
        }
    }

    public static Handler getHandler() {
        synchronized (IntentAwareThread.class) {
            ensureThreadLocked();
            return sHandler;
        }
    }

    public static Executor getExecutor() {
        synchronized (IntentAwareThread.class) {
            ensureThreadLocked();
            return sHandlerExecutor;
        }
    }
}
