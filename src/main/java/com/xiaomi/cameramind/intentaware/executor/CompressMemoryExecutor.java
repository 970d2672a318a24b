/*
 * Holds the latest action until finish, then posts a memory-compression request for system_server
 * on the event bus, carrying an adj and a compression type. Once an action object has been sent
 * successfully, it is not sent again. Sends are spaced by at least mIntervalTime of uptime, which
 * an interval attribute can change. A cycle with no action resets the interval and forgets the
 * last sent action.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.SystemClock;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CompressMemoryExecutor extends BaseExecutor {

    public static final String TAG = "CompressMemoryExecutor";
    /**
     * Minimum uptime gap in ms between sends, 30000 by default.
     */
    private volatile long mIntervalTime = DEFAULT_INTERVAL_TIME;
    private long mLastExecuteTime = 0;
    private static final long DEFAULT_INTERVAL_TIME = 30000;
    private Action mLastExecuteAction;
    private Action mAction;

    @Override
    public boolean doAction(Action action) {
        this.mAction = action;
        return false;
    }

    @Override
    public void finish() {
        if (null != mAction) {
            // This is an identity comparison. The same Action object already sent is skipped, but
            // a new object with equal content is handled again.
            if (mLastExecuteAction == mAction) {
                mAction = null;
                return;
            }

            Attr timeAttr = mAction.getAttrByName("interval");
            if (null != timeAttr) {
                long time = AttrValueUtil.parseLong(timeAttr.getValue(), DEFAULT_INTERVAL_TIME);
                if (mIntervalTime != time) {
                    // A negative parsed interval falls back to 30000. An interval of 0 removes the
                    // spacing altogether.
                    mIntervalTime = time >= 0 ? time : DEFAULT_INTERVAL_TIME;
                    CamLog.i(TAG, "finish new interval time : " + mIntervalTime);
                }
            }

            // The action value is the adj. Zero or a negative value is rejected with a warning.
            int adj = AttrValueUtil.parseInt(mAction.getActionValue());
            if (adj <= 0) {
                CamLog.w(TAG, "Warning error adj " + adj);
                mAction = null;
                return;
            }
            String compressionType = mAction.getAttrValueByName("compressionType", "");
            // Only all, file or anon is accepted. A missing attribute yields an empty string and
            // is rejected.
            if ("all".equals(compressionType) || "file".equals(compressionType) || "anon".equals(compressionType)) {
                boolean success = execute(adj, compressionType);
                // When the spacing blocks the send, mLastExecuteAction stays unchanged, so the
                // same action is tried again on the next finish.
                if (success) {
                    mLastExecuteAction = mAction;
                }
            } else {
                CamLog.w(TAG, "compress type error");
                mAction = null;
                return;
            }
        } else {
            mIntervalTime = DEFAULT_INTERVAL_TIME;
            mLastExecuteAction = null;
        }
        mAction = null;
    }

    private boolean execute(int adj, String type) {
        long now = now();
        if (now - mLastExecuteTime < mIntervalTime) {
            if (CamLog.isLevelOn(CamLog.DEBUG)) {
                CamLog.d(TAG, "Not execute after " + (mIntervalTime - (now - mLastExecuteTime)) + "ms you can go.");
            }
            return false;
        }
        mLastExecuteTime = now;
        PublishSocketMessage message = ObjectPool.obtain(PublishSocketMessage.class);
        if (null == message) {
            message = new PublishSocketMessage();
        }
        message.setProcessName("system_server");
        message.setWhat(WhatDefine.WHAT_CMD_COMPRESS_MEMORY);
        message.putData("adj", adj);
        message.putData("type", type);

        CameraMindContext.getEventBus().post(message);
        return true;
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }
}
