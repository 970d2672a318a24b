/*
 * Logs each action's name and value and returns false from doAction. finish only logs and does not
 * call the base finish.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class FpsExecutor extends BaseExecutor {
    public static final String TAG = "FpsExecutor";

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        return false;
    }

    @Override
    public void finish() {
        CamLog.i(TAG, "finish");
    }
}
