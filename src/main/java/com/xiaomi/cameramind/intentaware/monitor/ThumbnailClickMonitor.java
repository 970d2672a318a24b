/*
 * Records when the camera app reports a thumbnail click and matches ThumbnailClickAttr conditions
 * for a time window after it. onMessageEvent sets a flag and a timestamp and asks the policy
 * engine to adjust. match compares the current time with that timestamp plus the attribute's
 * delay.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.EventManager;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ThumbnailClickAttr;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ThumbnailClickMonitor extends BaseMonitor {
    public final String TAG = "ThumbnailClickMonitor";
    private AtomicBoolean mThumbnailClickTriggered = new AtomicBoolean(false);
    private AtomicLong mClickTriggerTime = new AtomicLong(0);

    /**
     * Only attributes whose class is exactly ThumbnailClickAttr are checked, so subclasses never
     * match. The window end is inclusive: with a click at 10000 and a delay of 3000, match is true
     * up to now = 13000 and false from 13001. The flag is never cleared here, so after the first
     * click only the time decides.
     */
    @Override
    public boolean match(Attr attr) {
        long now = Utils.now();
        if (attr == null) {
            return false;
        }

        CamLog.d(TAG, "ThumbnailClickMonitor ThumbnailClickTriggered : " + mThumbnailClickTriggered.get());
        if (mThumbnailClickTriggered.get()) {
            if (attr.getClass() == ThumbnailClickAttr.class) {
                ThumbnailClickAttr clickAttr = (ThumbnailClickAttr) attr;
                long attrIntervalTime = clickAttr.getMonitorDelayTime();
                long monitorDelayTime = mClickTriggerTime.get() + attrIntervalTime;
                CamLog.d(TAG, "ThumbnailClickMonitor now : " + now + " monitorDelayTime : " + monitorDelayTime
                        + " attrIntervalTime : " + attrIntervalTime + " mClickTriggerTime : " + mClickTriggerTime.get());
                if (now > monitorDelayTime) {
                    CamLog.d(TAG,"ThumbnailClickMonitor now > monitorDelayTime restore mClickTriggerTime...");
                    return false;
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Reacts only to app-pile messages whose trimmed affairId equals the thumbnail-click code.
     * Each click overwrites the timestamp, which restarts the window. The method returns false on
     * every path, including after a click is recorded.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage message) {
        if (WhatDefine.WHAT_CAMERA_APP_PILE != message.getWhat()) {
            return false;
        }

        String affairId = message.getData().optString("affairId").trim();
        boolean triggered = false;
        if (EventManager.EVENT_CODE_THUMBNAIL_CLICK.equals(affairId)) {
            CamLog.d(TAG, " ThumbnailClickMonitor affairId:" + affairId);
            triggered = true;
        }

        if (triggered) {
            mThumbnailClickTriggered.set(true);
            mClickTriggerTime.set(Utils.now());
            PolicyEngine.getInstance().adjust("thumbnailClick");
        }

        return false;
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        ThumbnailClickTriggered : " + mThumbnailClickTriggered.get());
    }
}
