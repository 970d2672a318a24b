/*
 * Holds two integer readings from socket messages, face beauty and face detected, and matches
 * policy attributes against them. Each message handler swaps the new value into its atomic field,
 * and only on a change does it call PolicyEngine.adjust with a tagged string and count a
 * "DataUpdate" statistic. match picks the field by the exact class of the attribute and applies
 * the same range rules to either one. The face beauty value is also pushed to InfoCollector on
 * every message.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FaceBeautyAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FaceDetectedAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceMonitor extends BaseMonitor {
    /**
     * Both readings start at 0, so a first report of 0 causes no adjust.
     */
    private final AtomicInteger mFaceBeauty = new AtomicInteger(0);
    private final AtomicInteger mFaceDetect = new AtomicInteger(0);

    @Override
    public boolean match(final Attr attr) {
        if (null == attr) {
            return false;
        }
        if (attr.getClass() == FaceBeautyAttr.class) {
            final FaceBeautyAttr faceBeautyAtt = (FaceBeautyAttr) attr;
            final int min = faceBeautyAtt.getMin();
            final int max = faceBeautyAtt.getMax();
            final int value = mFaceBeauty.get();
            // A min of -1 means no lower bound and a max of -1 means no upper bound; otherwise the
            // range is half-open. With min -1 and max 3, value 2 matches and value 3 falls through
            // to the last check (3 >= -1 but not 3 < 3), so it fails. With both set to -1, any
            // value of -1 or more matches through the second branch.
            if (-1 == min && value < max) {
                return true;
            } else if (-1 == max && value >= min) {
                return true;
            }
            if (value >= min && value < max) {
                return true;
            } else {
                return false;
            }
        } else if (attr.getClass() == FaceDetectedAttr.class) {
            // The face detected value follows the same range rules as face beauty above.
            final FaceDetectedAttr faceDetectedAttr = (FaceDetectedAttr) attr;
            final int min = faceDetectedAttr.getMin();
            final int max = faceDetectedAttr.getMax();
            final int value = mFaceDetect.get();
            if (-1 == min && value < max) {
                return true;
            } else if (-1 == max && value >= min) {
                return true;
            }
            if (value >= min && value < max) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(final SocketMessage message) {
        switch (message.getWhat()) {
            case WhatDefine.WHAT_CAMERA_FACE_BEAUTY: {
                final int faceBeauty = message.getData().optInt("face_beauty", 0);
                // This status is written before the change check, so InfoCollector receives
                // repeated values as well.
                InfoCollector.getInstance().setStatus("face_beauty", faceBeauty + "");
                //adjust
                if (mFaceBeauty.getAndSet(faceBeauty) != faceBeauty) {
                    PolicyEngine.getInstance().adjust("faceBeautyChange#"
                            + faceBeauty);
                    addStatistics("DataUpdate");
                }
                return true;
            }
            case WhatDefine.WHAT_CAMERA_FACE_DETECTED: {
                final int faceDetected = message.getData().optInt("face_detected", 0);
                // Missing data reads as 0, and a change is detected the same way as for face
                // beauty.
                if (mFaceDetect.getAndSet(faceDetected) != faceDetected) {
                    PolicyEngine.getInstance().adjust("faceDetectChange#"
                            + faceDetected);
                    addStatistics("DataUpdate");
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        // AtomicInteger's toString prints its current value.
        writer.println("        FaceBeauty : " + mFaceBeauty);
        writer.println("        FaceDetect : " + mFaceDetect);
    }
}
