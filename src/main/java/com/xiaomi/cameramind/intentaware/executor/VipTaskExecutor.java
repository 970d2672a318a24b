/*
 * Passes the integer from a policy action's value attribute to TextFileNativeUtils.enableViptask
 * at finish. This happens only when the Action instance differs by reference from the one handled
 * last; doAction just stores the action.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.PrintWriter;

public class VipTaskExecutor extends BaseExecutor {
    private static final String TAG = "VipTaskExecutor";
    private Action mLastAction;
    private Action mAction;

    private int mVipTaskState;

    @Override
    public void onEndParsed() {
    }

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return true;
    }

    @Override
    public void finish() {
        CamLog.d(TAG, "exec viptask action");
        if (mLastAction != mAction) {
            CamLog.d(TAG, "exec viptask action:" + mAction);
            // Set before the checks, so a missing or bad value is not retried until a different
            // Action arrives.
            mLastAction = mAction;
            if (null == mLastAction) {
                CamLog.w(TAG, " action was null.");
                return;
            }

            Attr attr = mAction.getAttrByName("value");
            if (null == attr) {
                CamLog.d(TAG, "not found value ");
                return;
            }
            String valueStr = attr.getValue();
            if (null == valueStr) {
                CamLog.d(TAG, "value invalid:" + valueStr);
                return;
            }

            try {
                // A value such as "on" throws NumberFormatException, which is printed and
                // swallowed; mAction is still cleared below.
                int value = Integer.parseInt(valueStr);

                CamLog.d(TAG, "enable viptask " + value);
                TextFileNativeUtils.enableViptask(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAction = null;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("    mLastAction : " + mLastAction);
        // The last handled action may print as null after a pass without one.
        pw.println("    mVipTaskState : " + mVipTaskState);
    }
}
