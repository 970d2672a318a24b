/*
 * Applies policy actions that set the engine's feature switch, its decision period and the
 * self-log level, and listens for shell events that pick the self-log mode. The event handler
 * writes the mode to a volatile field and doAction reads it, so a shell choice of open or close
 * overrides the level a selfLog action carries until auto is chosen again.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class SelfSettingExecutor extends BaseExecutor {
    public static final String TAG = "SelfSettingExecutor";

    /**
     * Shell control of the self log:
     * auto (7) follows the policy's selfLog action,
     * open (6) keeps the log on,
     * close (5) keeps the log off.
     */
    private volatile int mSelfLogShellControl = EventWhat.WHAT_SHELL_SELF_LOG_AUTO;

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        if (action.getActionName().equals("featureEnable")) {
            int enable = AttrValueUtil.stringToNumber(action.getActionValue());
            PolicyEngine.setFeatureEnable(enable);
        } else if (action.getActionName().equals("decsionPeriod")) { // decision period
            int newPeriod = AttrValueUtil.stringToNumber(action.getActionValue());
            // A period that converts to 0 or less is ignored, and the previous period stays.
            if (newPeriod > 0) {
                PolicyEngine.getInstance().setDecisionPeriodMs(newPeriod);
            }
        } else if (action.getActionName().equals("selfLog")) {
            // In auto mode the action value decides: "3" calls setLogLevel(3), while "0" or a
            // negative value disables the log.
            if (EventWhat.WHAT_SHELL_SELF_LOG_AUTO == mSelfLogShellControl) {
                int level = AttrValueUtil.stringToNumber(action.getActionValue());
                if (level > 0) {
                    CamLog.setLogLevel(level);
                } else {
                    CamLog.disableLog();
                }
            } else if (EventWhat.WHAT_SHELL_SELF_LOG_CLOSE == mSelfLogShellControl) {
                CamLog.disableLog();
            } else {
                // Only the open mode reaches here, since the handler below stores no other codes.
                CamLog.enableLog();
            }
        }
        // Returns false for every action, including unknown names, which are only logged.
        return false;
    }



    @Subscribe(threadMode = ThreadMode.ASYNC)
    public boolean onMessageEvent(EventMessage msg) {
        boolean result = false;

        switch (msg.what) {
            // Open enables the log at once and then shares the store-and-adjust steps. Close and
            // auto change the log only when doAction next handles a selfLog action.
            case EventWhat.WHAT_SHELL_SELF_LOG_OPEN:
                CamLog.enableLog();
                // falls through
            case EventWhat.WHAT_SHELL_SELF_LOG_CLOSE:
            case EventWhat.WHAT_SHELL_SELF_LOG_AUTO:
                mSelfLogShellControl = msg.what;
                result = true;
                // The reason string carries the code, for example "shellselflogchange#7" for auto.
                PolicyEngine.getInstance().adjust("shellselflogchange#" + msg.what);
                break;
            default:
                break;
        }

        return result;
    }


}
