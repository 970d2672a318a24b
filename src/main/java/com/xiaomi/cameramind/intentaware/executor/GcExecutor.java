/*
 * Requests a Java garbage collection and finalization when the current action has enable="1". It
 * runs no more often than an interval in milliseconds: 1000 by default, or the action's "interval"
 * when that is positive. Settings are re-read only when finish sees a different Action object than
 * last time. A collection that comes due too soon stays pending and is retried on later finish
 * calls.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.SystemClock;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;

public class GcExecutor extends BaseExecutor {
    private static final String TAG = "GcExecutor";
    private static final long DEFAULT_GC_INTERVAL = 1000;
    private long mInterval = DEFAULT_GC_INTERVAL;
    private long mLastGcTime;
    private Action mAction;
    private Action mLastAction;
    private boolean mNeedDoGc = false;

    @Override
    public boolean doAction(Action action) {
        mAction = action;

        return true;
    }

    @Override
    public void finish() {
        // This is a reference comparison. The same Action object keeps the earlier interval and
        // pending flag without being parsed again.
        if (mLastAction != mAction) {
            mLastAction = mAction;
            if (mLastAction != null) {
                Attr enableAttr = mAction.getAttrByName("enable");
                if (enableAttr != null && 1 == XmlUtil.parserInt(enableAttr.getValue(), -1)) {
                    mNeedDoGc = true;

                    Attr intervalAttr = mAction.getAttrByName("interval");
                    if (intervalAttr != null) {
                        long time = XmlUtil.parserLong(intervalAttr.getValue(), -1);
                        // A missing or non-positive interval keeps whatever interval was already
                        // in effect, not the default.
                        if (time > 0) {
                            mInterval = time;
                            CamLog.d(TAG, "New interval time : " + mInterval);
                        }
                    }
                } else {
                    mInterval = DEFAULT_GC_INTERVAL;
                    mNeedDoGc = false;
                    CamLog.d(TAG, "Enable false value : " + (enableAttr == null ? null : enableAttr.getValue()));
                    return;
                }
            } else {
                mInterval = DEFAULT_GC_INTERVAL;
                mNeedDoGc = false;
                CamLog.w(TAG, "Gc action was null.");
                return;
            }

        }
        if (mNeedDoGc) {
            doGc();
        }

        mAction = null;
    }

    private void doGc() {
        long now = now();
        // With an interval of 1000 and the last collection at uptime 5000, a call at 5800 waits
        // (800 is not more than 1000), and a call at 6100 runs. mLastGcTime starts at 0.
        if (now - mLastGcTime > mInterval) {
            // Cleared so that each enabling action triggers one collection.
            mNeedDoGc = false;
            CamLog.i(TAG, "doGc time = " + now);
            mLastGcTime = now;
            // Run off the executor thread so following configurations are not delayed
            CameraMindContext.getExecutor().execute(() -> {
                Runtime.getRuntime().gc();
                Runtime.getRuntime().runFinalization();
            });
        }
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }


}
