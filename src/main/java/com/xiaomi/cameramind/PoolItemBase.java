/*
 * Tracks in-use state as bit 1 of flags; marking and unmarking touch only that bit and leave any
 * other bits unchanged.
 */
package com.xiaomi.cameramind;

public abstract class PoolItemBase implements PoolItem {

    static final int FLAG_IN_USE = 1;

    int flags = 0;

    @Override
    public void markInUse() {
        flags |= FLAG_IN_USE;
    }

    @Override
    public void markUnUse() {
        flags &= ~FLAG_IN_USE;
    }

    @Override
    public boolean isInUse() {
        return (flags & FLAG_IN_USE) == FLAG_IN_USE;
    }
}
