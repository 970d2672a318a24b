/*
 * Keeps the last action seen in a policy pass and, at finish, posts its number to the camera
 * provider process. It sends 0 when the pass had no action and posts nothing when the number
 * matches the one last sent.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class SetMfnrNumExecutor extends BaseExecutor {

    private Action mAction = null;
    /**
     * Starts at -1 so the first finish always posts, even a 0.
     */
    private int mLastNum = -1;

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        if (mAction == null) {
            report(0);
        } else {
            int value = AttrValueUtil.parseInt(mAction.getActionValue());
            report(value);
        }

        // Cleared so that a later pass with no action reports 0.
        mAction = null;
    }

    private void report(int num) {
        if (mLastNum == num) return;

        mLastNum = num;

        PublishSocketMessage msg = PublishSocketMessage.obtain(WhatDefine.WHAT_CMD_SET_MFNR_NUM);
        msg.setProcessName("vendor.qti.camera.provider-service_64");
        msg.putData("mfnr_num", num);

        CameraMindContext.getEventBus().post(msg);
    }
}
