/*
 * Turns a policy action carrying path and value attributes into a file-write request posted to
 * system_server. doAction only stores the action. finish compares it by reference with the one
 * handled last, checks both attributes and builds the request with a fresh session id, so the same
 * Action instance seen again in later passes sends nothing.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class SystemWriteExecutor extends BaseExecutor {
    private static final String TAG = "SystemWriteExecutor";
    private Action mAction;
    private Action mLastAction;

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return true;
    }

    @Override
    public void finish() {
        // The test is on identity, not equals: two passes that both hold the same Action, or both
        // hold none, skip all work.
        if (mLastAction != mAction) {
            // Recorded before the checks, so an action missing path or value is not retried while
            // it stays the same instance.
            mLastAction = mAction;
            if (null == mLastAction) {
                CamLog.w(TAG, "cpuShareExecutor action was null.");
                return;
            }
            Attr pathAttr = mAction.getAttrByName("path");
            if (null == pathAttr || null == pathAttr.getValue()) {
                CamLog.d(TAG, "Enable false value : " + (pathAttr == null ? null : pathAttr.getValue()));
                return;
            }
            String pathStr = pathAttr.getValue();
            Attr attr = mAction.getAttrByName("value");
            if (null == attr || null == attr.getValue()) {
                CamLog.d(TAG, "Enable false value : " + (attr == null ? null : attr.getValue()));
                return;
            }
            String valueStr = attr.getValue();

            PublishSocketMessage msg = ObjectPool.obtain(PublishSocketMessage.class);

            if (msg == null) {
                msg = new PublishSocketMessage();
            }
            CamLog.d(TAG, "send write file " + pathStr + " " + valueStr);
            msg.setProcessName("system_server");
            msg.setWhat(WhatDefine.WHAT_CMD_SYSTEM_ACCESS_FILE);
            msg.putData("type", "write");
            msg.putData("session", InfoCollector.getInstance().genSessionId());
            msg.putData("path", pathStr);
            msg.putData("content", valueStr);
            CameraMindContext.getEventBus().post(msg);

        }
        // Clearing lets a later pass with no doAction call compare null against the last action,
        // which resets mLastAction so that action would be sent again.
        mAction = null;
    }
}
