/*
 * Pooled holder of a message string tagged with a sticky type and a process name. Equality and
 * hash use only the type and process name, so two messages for the same pair match whatever their
 * text. The private constructor leaves obtain as the way to get an instance.
 */
package com.xiaomi.cameramind.intentaware.message;

import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.PoolItemBase;
import com.xiaomi.cameramind.utils.TextUtils;

public class StickyMessage extends PoolItemBase {
    private int mStickType;
    private String mMessage;
    private String mProcessName;


    @Override
    public int hashCode() {
        // Type plus the name's hash, or the type alone for a null name; equal pairs give equal
        // sums.
        return mProcessName == null ? mStickType : mStickType + mProcessName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Only an exact StickyMessage matches, never a subclass.
        if (obj.getClass() == StickyMessage.class) {
            StickyMessage sm = (StickyMessage) obj;
            return sm.mStickType == mStickType && TextUtils.equals(sm.mProcessName, mProcessName);
        }

        return false;
    }

    private StickyMessage() {

    }

    public static StickyMessage obtain() {
        StickyMessage msg = ObjectPool.obtain(StickyMessage.class);
        if (msg == null) {
            msg = new StickyMessage();
        }
        return msg;
    }

    @Override
    public void recycle() {
        this.mMessage = null;
        this.mProcessName = null;
        // -1 marks no sticky type on a reused instance.
        this.mStickType = -1;
        ObjectPool.recycle(this);
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getProcessName() {
        return mProcessName;
    }

    public void setProcessName(String processName) {
        this.mProcessName = processName;
    }

    public int getStickType() {
        return mStickType;
    }

    public void setStickType(int stickType) {
        this.mStickType = stickType;
    }

    @Override
    public boolean isInUse() {
        return true;
    }

}
