/*
 * Holds the latest preview frame rate for each facing, front as 1 and back as 2, taken from socket
 * messages, and matches front or rear preview-fps attributes against it. The message handler runs
 * in ordered background mode and writes under a lock on mValues; match reads through getPreviewFps
 * under the same lock. A changed fps triggers a PolicyEngine adjust, and a close message removes
 * that facing's value. onEndParsed clears every stored value.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.util.SparseIntArray;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FrontPreviewFpsAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.RearPreviewFpsAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;

public class CameraFpsMonitor extends BaseMonitor {
    private static final String TAG = "CameraFpsMonitor";
    /**
     * Keys are only CAMERA_FACING_FRONT or CAMERA_FACING_BACK, and every access synchronizes on
     * this object.
     */
    private final SparseIntArray mValues = new SparseIntArray();
    public static final int CAMERA_FACING_FRONT = 1;
    public static final int CAMERA_FACING_BACK = 2;

    public void onEndParsed() {
        mValues.clear();
    }

    @Override
    public boolean match(Attr attr) {
        // An exact class comparison, so a subclass of either attr type falls through to false.
        if (attr.getClass() == FrontPreviewFpsAttr.class) {
            FrontPreviewFpsAttr previewAttr = (FrontPreviewFpsAttr) attr;
            int minFps = previewAttr.getMin();
            int maxFps = previewAttr.getMax();
            int fps = getPreviewFps(CAMERA_FACING_FRONT);

            // -1 means no fps is recorded for that facing, either not yet received or cleared by a
            // close message.
            if (-1 == fps) {
                CamLog.w(TAG, "FrontPreviewFps current Fps -1");
                return false;
            }

            // Half-open bounds where -1 means open. With min 24 and max 60, fps 24 matches but 60
            // does not. With both bounds -1, the second branch accepts any fps of -1 or more,
            // which here means any non-negative value.
            if (-1 == minFps && fps < (maxFps)) {
                return true;
            } else if (fps >= minFps && -1 == maxFps) {
                return true;
            } else if (minFps <= fps && fps < maxFps) {
                return true;
            } else {
                return false;
            }
        } else if (attr.getClass() == RearPreviewFpsAttr.class) {
            RearPreviewFpsAttr previewAttr = (RearPreviewFpsAttr) attr;
            int minFps = previewAttr.getMin();
            int maxFps = previewAttr.getMax();
            int fps = getPreviewFps(CAMERA_FACING_BACK);

            if (-1 == fps) {
                CamLog.w(TAG, "BackPreviewFps current Fps -1");
                return false;
            }

            if (-1 == minFps && fps < maxFps) {
                return true;
            } else if (fps >= minFps && -1 == maxFps) {
                return true;
            } else if (minFps <= fps && fps < maxFps) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private int getPreviewFps(int cameraId) {
        synchronized (mValues) {
            return mValues.get(cameraId, -1);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage event) {
        if (WhatDefine.WHAT_CAMERA_PREVIEW_FPS == event.getWhat()) {
            // A missing fps reads as -1. If 30 was stored, -1 replaces it and match then treats
            // that facing as having no fps.
            int fps = event.getData().optInt("fps", -1);
            int cameraId = event.getData().optInt("camera_id", -1);
            // A message without camera_id is ignored but still returns true.
            if (cameraId == -1) {
                return true;
            }
            // Any id other than 1 is folded into back, so ids 0 and 2 both store under key 2.
            if (cameraId != CAMERA_FACING_FRONT) {
                cameraId = CAMERA_FACING_BACK;
            }
            synchronized (mValues) {
                int oldFps = mValues.get(cameraId, -1);
                // An unchanged fps skips adjust and statistics, so repeated reports do not rerun
                // policy.
                if (oldFps == fps) {
                    return true;
                }
                mValues.put(cameraId, fps);
                // The key takes a form such as "previewFpsChange#1#30", and adjust runs while the
                // mValues lock is held.
                PolicyEngine.getInstance().adjust("previewFpsChange#" + cameraId + "#" + fps);
                addStatistics("DataUpdate");
            }
            return true;
        } else if (WhatDefine.WHAT_CAMERA_CLOSE == event.getWhat()) {
            int cameraId = event.getData().optInt("camera_id", -1);
            if (cameraId == -1) {
                return true;
            }
            if (cameraId != CAMERA_FACING_FRONT) {
                cameraId = CAMERA_FACING_BACK;
            }
            synchronized (mValues) {
                // Closing removes only that facing's entry and triggers no adjust; a close for a
                // facing with no entry changes nothing.
                int index = mValues.indexOfKey(cameraId);
                if (index < 0) {
                    return true;
                }
                mValues.removeAt(index);
                addStatistics("DataUpdate");
            }
            return true;
        }
        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        synchronized (mValues) {
            for (int index = 0; index < mValues.size(); index++) {
                int cameraId = mValues.keyAt(index);
                int fps = mValues.valueAt(index);
                pw.println("        camera id: " + cameraId + ", fps: " + fps);
            }
        }
    }
}
