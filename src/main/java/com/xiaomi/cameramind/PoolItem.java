/*
 * Contract for pooled objects: marking and querying in-use state, and recycling.
 */
package com.xiaomi.cameramind;

public interface PoolItem {
    void markInUse();

    void markUnUse();

    boolean isInUse();

    void recycle();
}
