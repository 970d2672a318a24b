/*
 * Finds subscriber methods by reflection at register time and keeps them in one list ordered by
 * descending priority. post walks that list and sends each matching method the event in one of
 * three ways: on the posting thread, as its own task on the executor, or on a single ordered lane
 * that also runs on the executor. A failure in a subscriber is logged and never reaches the poster
 * or stops other deliveries.
 */
package com.xiaomi.cameramind.eventbus;

import com.xiaomi.cameramind.CamLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Delivers posted events to the public @Subscribe methods whose single parameter type accepts the
 * event. Every matching subscription gets every event, whatever an earlier one returned; higher
 * priorities are handed the event first.
 */
public class EventBus {
    private static final String TAG = "EventBus";

    private final Executor mExecutor;
    /**
     * The list is copy-on-write, so post iterates a snapshot: registering or unregistering during
     * a post does not change who gets that event.
     */
    private final CopyOnWriteArrayList<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();

    /**
     * BACKGROUND_ORDER deliveries, run one at a time on the executor in posting order.
     */
    private final ArrayDeque<Runnable> mOrderQueue = new ArrayDeque<>();
    /**
     * True while a drainOrdered task is on the executor; it is read and written only under
     * mOrderQueue's lock.
     */
    private boolean mOrderRunning = false;

    EventBus(EventBusBuilder builder) {
        mExecutor = builder.executorService;
    }

    public void register(Object subscriber) {
        List<Subscription> found = new ArrayList<>();
        // getMethods returns only public methods, inherited ones included; a method with no
        // parameter or several parameters is skipped.
        for (Method method : subscriber.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterTypes().length == 1) {
                found.add(new Subscription(subscriber, method, subscribe.priority(),
                        subscribe.threadMode()));
            }
        }
        synchronized (mSubscriptions) {
            for (Subscription subscription : found) {
                if (mSubscriptions.contains(subscription)) {
                    continue;
                }
                // The new entry goes after every entry of equal or higher priority, so equal
                // priorities keep registration order: priorities 5, 5, 1 plus a new 5 give index
                // 2.
                int index = 0;
                while (index < mSubscriptions.size()
                        && mSubscriptions.get(index).priority >= subscription.priority) {
                    index++;
                }
                mSubscriptions.add(index, subscription);
            }
        }
    }

    public void unregister(Object subscriber) {
        synchronized (mSubscriptions) {
            // Removal is by identity, so a distinct subscriber object that is merely equal keeps
            // its subscriptions.
            mSubscriptions.removeIf(subscription -> subscription.subscriber == subscriber);
        }
    }

    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (Subscription subscription : mSubscriptions) {
            // isInstance is false for any primitive parameter type, so a method taking int never
            // receives an event.
            if (!subscription.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            switch (subscription.threadMode) {
                case POSTING:
                    invoke(subscription, event);
                    break;
                case BACKGROUND_ORDER:
                    enqueueOrdered(() -> invoke(subscription, event));
                    break;
                case ASYNC:
                default:
                    mExecutor.execute(() -> invoke(subscription, event));
                    break;
            }
        }
    }

    private void enqueueOrdered(Runnable delivery) {
        synchronized (mOrderQueue) {
            mOrderQueue.add(delivery);
            if (mOrderRunning) {
                return;
            }
            // Only the caller that finds no drainer running starts one; later items join the queue
            // that drainer is already emptying.
            mOrderRunning = true;
        }
        mExecutor.execute(this::drainOrdered);
    }

    private void drainOrdered() {
        while (true) {
            Runnable delivery;
            synchronized (mOrderQueue) {
                delivery = mOrderQueue.poll();
                if (delivery == null) {
                    // The flag is cleared under the same lock as the empty check, so an enqueue
                    // either lands before it and gets polled, or lands after it and starts a new
                    // drainer.
                    mOrderRunning = false;
                    return;
                }
            }
            // The delivery runs outside the lock, so posters add new items without waiting on a
            // subscriber.
            delivery.run();
        }
    }

    private void invoke(Subscription subscription, Object event) {
        // Catching every Throwable keeps drainOrdered looping; otherwise an exception leaving the
        // loop would leave mOrderRunning true.
        try {
            subscription.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            CamLog.e(TAG, "subscriber " + subscription.subscriber.getClass().getName()
                    + " failed on " + event.getClass().getSimpleName(), e.getCause());
        } catch (Throwable e) {
            CamLog.e(TAG, "can not deliver " + event.getClass().getSimpleName() + " to "
                    + subscription.subscriber.getClass().getName(), e);
        }
    }
}
