/*
 * Throttles requests that ask the camera provider process to set a preview count under the key
 * "prev_dnpi_num". doAction reads the "num" and "interval" attributes and posts a message only
 * when num is positive, the earliest-next-send time has passed, and either no earlier count is
 * still outstanding or 60 seconds have passed since the last send. mOldNum is static, so every
 * instance shares it; onMessageEvent lowers it by one for each WHAT_CAMERA_DNPI message. The
 * earliest-next-send time is stored through SpUtil and read back in the constructor.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.SpUtil;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class PreviewNodePIExecutor extends BaseExecutor {
    public static final String TAG = "PreviewNodePIExecutor";
    private static AtomicInteger mOldNum = new AtomicInteger(0);

    private static final long DUMP_MAX_INTERVAL_TIME = 60000L;
    private static final String KEY_PREVIEW_DUMP_INTERVAL_TIME = "key_preview_dump_interval_time";

    /**
     * Earliest Utils.now() value at which a new request may be sent.
     */
    private long mIntervalTime = 0;
    private long mLastDumpTime = 0;

    public PreviewNodePIExecutor() {
        // Restores the persisted earliest-next-send time, so the throttle still holds for a new
        // instance.
        mIntervalTime = SpUtil.get(KEY_PREVIEW_DUMP_INTERVAL_TIME, 0L);
    }

    @Override
    public boolean doAction(Action action) {
        final String MESSAGE_KEY_WORD = "prev_dnpi_num";
        final long INTERVAL_DEFAULT_VALUE = 10000L;

        long interval = INTERVAL_DEFAULT_VALUE;
        int num = 0;
        Attr attr_num = action.getAttrByName("num");
        Attr attr_interval = action.getAttrByName("interval");

        // A missing or non-matching value leaves num at 0 and interval at the 10000 default.
        if (attr_num != null && TextUtils.isDigitsOnly(attr_num.getValue()))
            num = Integer.valueOf(attr_num.getValue());
        if (attr_interval != null && TextUtils.isDigitsOnly(attr_interval.getValue()))
            interval = AttrValueUtil.parseLong(attr_interval.getValue(), INTERVAL_DEFAULT_VALUE);

        // e.g. no "num" attribute gives num 0, so nothing is sent.
        if (num <= 0) {
            CamLog.i(TAG, "do " + action.getActionName() + " but num attr is valid!");
            return true;
        }

        long now = Utils.now();
        // e.g. a send at now 5000 with interval 10000 sets this to 15000, so any call before 15000
        // returns here.
        if (now < mIntervalTime) {
            return true;
        }
        if (mOldNum.get() > 0 && (now - mLastDumpTime) < DUMP_MAX_INTERVAL_TIME) {
            return true;
        }

        PublishSocketMessage psmsg = PublishSocketMessage.obtain(WhatDefine.WHAT_CMD_SET_DNPI_NUM);
        psmsg.setProcessName("vendor.qti.camera.provider-service_64");
        psmsg.putData(MESSAGE_KEY_WORD, num);
        CameraMindContext.getEventBus().post(psmsg);

        // The shared count is overwritten, not added to, by each send.
        mOldNum.set(num);
        mLastDumpTime = now;

        mIntervalTime = now + interval;
        // Persisted so the next allowed time survives the constructor's reload.
        SpUtil.put(KEY_PREVIEW_DUMP_INTERVAL_TIME, mIntervalTime, true);

        return true;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage message) {
        if(message == null)
            return false;
        switch (message.getWhat()){
            case WhatDefine.WHAT_CAMERA_DNPI:
                CamLog.i(TAG, "onMessageEvent: sender:" + message.getSenderProcessName() + " " + "message:" + message.getData().toString());
                mOldNum.decrementAndGet();
                return true;
        }
        return false;
    }
}
