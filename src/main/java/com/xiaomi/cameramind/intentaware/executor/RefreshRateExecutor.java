/*
 * Only logs the action's name and value and returns false; it changes no refresh rate.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class RefreshRateExecutor extends BaseExecutor {
    public static final String TAG = "RefreshRateExecutor";
    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName()
                + " " + action.getActionValue());
        return false;
    }
}
