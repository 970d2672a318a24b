/*
 * Turns a memory watermark action into a message for the "system_server" process. doAction only
 * records the latest action. finish then compares it by reference with the last handled one, and
 * only when it differs parses the "value" attribute as an integer and posts a PublishSocketMessage
 * on the event bus: "aquire" for positive values, "release" otherwise, with the number as
 * "factor". mAction is cleared after a normal finish, so a finish with no new doAction sees null.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;

public class MemWaterMarkExecutor extends BaseExecutor {
    private static final String TAG = "MemWaterMarkExecutor";
    private Action mAction;
    private Action mLastAction;
    /**
     * Holds -1 until a watermark is sent; it is only read by dump.
     */
    private int mLastWaterMark = -1;

    @Override
    public boolean doAction(Action action) {
        // The action is applied in finish; a second doAction before finish replaces this one.
        mAction = action;
        return true;
    }

    @Override
    public void finish() {
        // Reference comparison: the same Action object handed in again is skipped, so one message
        // is posted per distinct action.
        if (mLastAction != mAction) {
            mLastAction = mAction;
            if (mLastAction == null) {
                CamLog.w(TAG, "MemWaterMarkExecutor action was null.");
            } else {
                Attr value = mAction.getAttrByName("value");
                if (value == null || value.getValue() == null) {
                    CamLog.d(TAG, "Enable false value : " +
                            (value == null ? null : value.getValue()));
                } else {
                    String strValue = value.getValue();
                    int watermarkValue;
                    try {
                        // trim allows surrounding whitespace, e.g. " 200 " parses to 200.
                        watermarkValue = Integer.parseInt(strValue.trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This return skips the clearing of mAction at the end, and mLastAction
                        // already equals this action, so it is not parsed again.
                        return;
                    }

                    // A pooled message is reused when the pool has one; otherwise a new one is
                    // allocated.
                    PublishSocketMessage message = ObjectPool.obtain(PublishSocketMessage.class);
                    if (message == null) {
                        message = new PublishSocketMessage();
                    }
                    CamLog.d(TAG, "send water mark :" + watermarkValue);
                    message.setProcessName("system_server");
                    message.setWhat(WhatDefine.WHAT_CMD_SYSTEM_SET_MEM_WATER_MARK);
                    // e.g. value "200" sends action "aquire" with factor 200, while "0" or "-5"
                    // sends "release" with factor 0 or -5.
                    if (watermarkValue > 0) {
                        message.putData("action", "aquire");
                    } else {
                        message.putData("action", "release");
                    }
                    message.putData("factor", watermarkValue);
                    CameraMindContext.getEventBus().post(message);
                    mLastWaterMark = watermarkValue;
                }
            }
        }
        // After clearing, a finish without a new doAction compares null with mLastAction; if that
        // was non-null it records null and logs the warning.
        mAction = null;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("    mLastAction : " + mLastAction);
        pw.println("    lastWater mark : " + mLastWaterMark);
    }
}
