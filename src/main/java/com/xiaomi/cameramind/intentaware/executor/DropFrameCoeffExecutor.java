/*
 * Reports a drop-frame coefficient to the camera provider process over the event bus. doAction
 * only remembers the latest action of a round. finish sends that action's integer value, or 0 when
 * no action arrived, and report posts only when the value differs from the last one sent.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class DropFrameCoeffExecutor extends BaseExecutor {
    private Action mAction = null;
    /**
     * Starts at -1, so the first report is always posted, even when it is 0.
     */
    private int mLastDropCuff = -1;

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

        mAction = null;
    }

    private void report(int coeff) {
        if (mLastDropCuff == coeff)
            return;

        mLastDropCuff = coeff;
        final PublishSocketMessage message = PublishSocketMessage.obtain(WhatDefine.WHAT_CMD_DROP_FRAME_COEFF);
        message.setProcessName("vendor.qti.camera.provider-service_64");
        message.putData("drop_coeff", coeff);
        CameraMindContext.getEventBus().post(message);
    }
}
