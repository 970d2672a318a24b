/*
 * Holds process-wide shared resources: one fixed pool of eight threads, an event bus built on that
 * pool, and a lazily built OkHttp client whose dispatcher also runs calls on the same pool.
 * Because all three share those eight threads, long bus handlers and HTTP calls compete for them.
 */
package com.xiaomi.cameramind;

import com.xiaomi.cameramind.eventbus.EventBus;
import com.xiaomi.cameramind.eventbus.EventBusBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class CameraMindContext {

    /**
     * The thread counter starts at 1, giving names work_1, work_2 and so on. A fixed pool creates
     * a new thread only up to its size or to replace one that died.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(8, new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("work_" + mCount.getAndIncrement());
                    return thread;
                }
            });

    /**
     * Stays null until the first getOkHttpClient call builds it.
     */
    private static OkHttpClient HTTP_CLIENT = null;

    /**
     * Static initializers run in textual order, so EXECUTOR is already built here. Declaring this
     * field above EXECUTOR would hand the builder null.
     */
    private static final EventBus EVENTBUS = new EventBusBuilder().executorService(EXECUTOR).build();

    /**
     * Built on the first call under the class lock and reused afterwards. A whole call is capped
     * at 180 s, a connect at 15 s, and each read or write at 45 s. Redirects are followed,
     * including switches between http and https, and connection failures are retried.
     */
    public static OkHttpClient getOkHttpClient() {
        if (HTTP_CLIENT == null) {
            synchronized (CameraMindContext.class) {
                if (HTTP_CLIENT == null) {
                    HTTP_CLIENT = new OkHttpClient.Builder()
                            .callTimeout(180, TimeUnit.SECONDS)
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(45, TimeUnit.SECONDS)
                            .writeTimeout(45, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .dispatcher(new Dispatcher(EXECUTOR))
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return HTTP_CLIENT;
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    public static EventBus getEventBus() {
        return EVENTBUS;
    }
}
