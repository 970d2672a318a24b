/*
 * Executor that only logs the name and value of each action it receives. An action named
 * previewFps is matched but has no effect, and every call returns false whatever the action is.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class CamBehaviorExecutor extends BaseExecutor {
    public static final String TAG = "CamBehaviorExecutor";

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        String actionName = action.getActionName();

        if (actionName.equals("previewFps")) {
            // previewFps is recognized but triggers no behavior here
        }

        return false;
    }

}
