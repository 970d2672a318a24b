/*
 * Executor that only logs the name and value of each action and returns false. Every other
 * executor hook keeps the base class defaults.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class DebugExecutor extends BaseExecutor {
    public static final String TAG = "DebugExecutor";

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        return false;
    }

}
