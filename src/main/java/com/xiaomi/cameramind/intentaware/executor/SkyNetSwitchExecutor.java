/*
 * Keeps the last action of a policy pass and, at finish, posts its value as a switch message to
 * the camera provider process. It falls back to a build-dependent default when no action came and
 * skips posts that repeat the last value.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class SkyNetSwitchExecutor extends BaseExecutor {
    private Action mAction;
    /**
     * 1 on debuggable builds, 0 otherwise.
     */
    private final int DEFAULT_VALUE = Constants.IS_DEBUGGABLE ? 1 : 0;
    private int mLastSwitch = -1;

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return false;
    }

    @Override
    public void finish() {

        if (mAction != null) {
            int value = AttrValueUtil.parseInt(mAction.getActionValue());
            publishMessage(value);
        } else {
            publishMessage(DEFAULT_VALUE);
        }

        mAction = null;
    }

    private void publishMessage(int sw) {

        // A repeated value is dropped, except -1, which is posted every time: 1 then 1 gives one
        // post, while -1 then -1 gives two.
        if (mLastSwitch == sw && sw != -1) {
            return;
        }

        mLastSwitch = sw;

        PublishSocketMessage msg = ObjectPool.obtain(PublishSocketMessage.class);

        if (msg == null) {
            msg = new PublishSocketMessage();
        }

        msg.setProcessName("vendor.qti.camera.provider-service_64");
        msg.setWhat(WhatDefine.WHAT_CMD_CONTROLLER_SKY_NET);
        msg.putData("switch", sw);

        CameraMindContext.getEventBus().post(msg);
    }
}
