/*
 * Only logs each action's name and value. doAction returns false, and finish is inherited
 * unchanged.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class GpuExecutor extends BaseExecutor {
    public static final String TAG = "GpuExecutor";

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        return false;
    }
}
