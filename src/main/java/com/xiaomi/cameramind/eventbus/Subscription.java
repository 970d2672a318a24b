/*
 * Pairs a subscriber object with one of its methods and the priority and ThreadMode it was
 * registered with.
 */
package com.xiaomi.cameramind.eventbus;

import java.lang.reflect.Method;

final class Subscription {
    final Object subscriber;
    final Method method;
    final int priority;//优先级
    final ThreadMode threadMode;

    public Subscription(Object subscriber, Method method, int priority, ThreadMode threadMode) {
        this.subscriber = subscriber;
        this.method = method;
        this.priority = priority;
        this.threadMode = threadMode;
    }

    /**
     * Equality needs the very same subscriber instance, an equal Method and the same priority;
     * threadMode is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Subscription) {
            Subscription otherSubscription = (Subscription) obj;
            return subscriber == otherSubscription.subscriber
                    && method.equals(otherSubscription.method)
                    && priority == otherSubscription.priority;
        } else {
            return false;
        }
    }

    /**
     * Leaving priority out stays consistent with equals, because equal subscriptions share
     * subscriber and method.
     */
    @Override
    public int hashCode() {
        return subscriber.hashCode() + method.hashCode();
    }
}
