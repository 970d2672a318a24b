/*
 * Fluent builder for EventBus that holds the Executor to use, by default one shared cached thread
 * pool. build() passes the builder itself to the EventBus constructor.
 */
package com.xiaomi.cameramind.eventbus;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EventBusBuilder {
    private final static Executor DEFAULT_EXECUTOR_SERVICE = Executors.newCachedThreadPool();

    Executor executorService = DEFAULT_EXECUTOR_SERVICE;

    public EventBusBuilder() {
    }

    public EventBusBuilder executorService(Executor executorService) {
        this.executorService = executorService;
        return this;
    }

    public EventBus build() {
        return new EventBus(this);
    }
}
