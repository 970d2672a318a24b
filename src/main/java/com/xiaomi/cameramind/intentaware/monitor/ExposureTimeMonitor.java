/*
 * Keeps the latest exposure time reported by socket messages so policy conditions can test it
 * against a range. onMessageEvent writes the value into an atomic field and asks PolicyEngine to
 * re-adjust only when the value changes. match reads that same field against the bounds of an
 * ExposureTimerAttr, and dump prints it.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ExposureTimerAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class ExposureTimeMonitor extends BaseMonitor {
    private static final String TAG = "ExposureTimerMonitor";
    // ExposureTime 若值为-2 则代表该数据无效
    private final AtomicInteger mExposureTimer = new AtomicInteger(-2);

    @Override
    public boolean match(final Attr attr) {
        if (null == attr) {
            return false;
        }
        // The exact class is compared, so a subclass of ExposureTimerAttr is rejected here.
        if (attr.getClass() != ExposureTimerAttr.class) {
            return false;
        }
        final ExposureTimerAttr exposureTimerAttr = (ExposureTimerAttr) attr;
        final int time = mExposureTimer.get();
        final int min = exposureTimerAttr.getMin();
        final int max = exposureTimerAttr.getMax();
        // The range is half-open, and a max of -1 removes the upper bound; with min 10 and max 50,
        // time 10 matches and time 50 does not. The initial -2 fails any min of 0 or more.
        return time >= min && (time < max || -1 == max);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(final SocketMessage event) {
        switch (event.getWhat()) {
            case WhatDefine.WHAT_REPORT_EXPOSURE_TIME:
                // A missing key reads as 0.
                final int time = event.getData().optInt("exposure_time", 0);
                //adjust
                if (mExposureTimer.getAndSet(time) != time) {
                    PolicyEngine.getInstance().adjust("exposure_time#" + time);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        exposureTime : " + mExposureTimer.get());
    }
}
