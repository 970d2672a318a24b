/*
 * Buffers the latest action until finish, then publishes its min and max preview frame rate to the
 * camera provider process. When a cycle ends with no action after a rate was set, it publishes
 * -1,-1 once to clear the rate. publishMessage skips sending when the pair equals the last one
 * published.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;

public class CameraPreviewFpsExecutor extends BaseExecutor {

    public static final String TAG = "CameraPreviewFpsExecutor";
    private Action mAction;

    /**
     * mSetted records that a rate is in force, so the clearing -1,-1 message goes out only once.
     * The last published pair starts at -1,-1.
     */
    private boolean mSetted = false;
    private int mLastMinFps = -1;
    private int mLastMaxFps = -1;

    @Override
    public boolean doAction(Action action) {
        CamLog.i(TAG, "do " + action.getActionName() + " " + action.getActionValue());
        this.mAction = action;
        return false;
    }

    @Override
    public void finish() {
        if (mAction != null){
            // The action value must yield at least two numbers, read as min and then max.
            int[] fps = AttrValueUtil.getArray(mAction.getActionValue());
            int minfps = fps[0];
            int maxfps = fps[1];
            publishMessage(minfps, maxfps);
            mSetted = true;
        } else {
            if (mSetted) {
                publishMessage(-1, -1);
                mSetted = false;
            }
        }
        mAction = null;
    }

    private void publishMessage(int minfps, int maxfps) {
        if (mLastMaxFps != maxfps || mLastMinFps != minfps) {
            mLastMinFps = minfps;
            mLastMaxFps = maxfps;
            PublishSocketMessage message = ObjectPool.obtain(PublishSocketMessage.class);
            if (null == message) {
                message = new PublishSocketMessage();
            }
            message.setProcessName("vendor.qti.camera.provider-service_64");
            message.setWhat(WhatDefine.WHAT_CHANGE_CAMERA_PREVIEW_REFRESH_RATE);
            message.putData("min_fps", minfps);
            message.putData("max_fps", maxfps);
            CameraMindContext.getEventBus().post(message);
        }
    }

}
