/*
 * Holds a static map from class to a stack of idle items, shared by all threads under the map's
 * lock. recycle pushes an item and obtain pops the one recycled most recently.
 */
package com.xiaomi.cameramind;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps recycled items per exact class for reuse. obtain never constructs: a caller that gets null
 * makes its own instance.
 */
public class ObjectPool {
    static final int MAX_POOL_SIZE = 32;

    private static final HashMap<Class<?>, ArrayList<PoolItem>> sPools = new HashMap<>();

    public static <T extends PoolItem> T obtain(Class<T> cls) {
        synchronized (sPools) {
            ArrayList<PoolItem> pool = sPools.get(cls);
            if (pool == null || pool.isEmpty()) {
                return null;
            }
            return cls.cast(pool.remove(pool.size() - 1));
        }
    }

    public static void recycle(PoolItem item) {
        if (item == null || item.isInUse()) {
            return;
        }
        synchronized (sPools) {
            ArrayList<PoolItem> pool = sPools.computeIfAbsent(item.getClass(), k -> new ArrayList<>());
            // A stack that already holds 32 items drops the new one rather than growing.
            if (pool.size() >= MAX_POOL_SIZE) {
                return;
            }
            // The identity check stops one instance from being stored twice, which would let two
            // obtain calls return the same object.
            for (PoolItem pooled : pool) {
                if (pooled == item) {
                    return;
                }
            }
            pool.add(item);
        }
    }
}
