/*
 * Keeps the frame-rate range most recently reported for each camera and answers whether any
 * camera's range lies inside the range an attribute asks for. onMessageEvent runs in the event
 * bus's ordered background mode. It stores or updates a camera's min and max through putRange when
 * a stream-configuration message arrives, and drops the camera when a close message arrives. match
 * and dump read the same map, and this class takes no lock around it.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.AppFpsInnerRangeAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppFpsInnerRangeMonitor extends BaseMonitor {
    private static final String TAG = "AppFpsInnerRangeMonitor";
    /**
     * Keyed by the trimmed camera id string, with one entry per camera. An entry is removed only
     * by a camera-close message for that id.
     */
    private HashMap<String, AppFpsRange> mAppFpsRanges = new HashMap<>();

    public AppFpsInnerRangeMonitor() {
    }

    @Override
    public void onStartParse() {

    }

    @Override
    public void onTagTakePosition(XmlTag tag) {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean match(Attr attr) {
        // Any other attribute type skips the loop and ends up at "not match", returning false.
        if (attr instanceof AppFpsInnerRangeAttr) {
            AppFpsInnerRangeAttr innerRangeAttr = (AppFpsInnerRangeAttr) attr;
            Iterator<Map.Entry<String, AppFpsRange>> callIter = mAppFpsRanges.entrySet().iterator();
            while (callIter.hasNext()) {
                Map.Entry<String, AppFpsRange> entry = callIter.next();
                String cameraId = entry.getKey();
                AppFpsRange appFpsRange = entry.getValue();
                CamLog.d(TAG, "attr range:" + innerRangeAttr.getMin() + ":" + innerRangeAttr.getMax() + " " +
                        "current range:" + appFpsRange.minFps + ":" + appFpsRange.maxFps);
                // Containment test, inclusive at both ends. For an attr of 15..60, a camera at
                // 30..30 matches, since 15 <= 30 and 60 >= 30, but a camera at 10..30 does not.
                // The first camera that fits ends the scan, and an empty map gives false.
                boolean match = innerRangeAttr.getMin() <= appFpsRange.minFps && innerRangeAttr.getMax() >= appFpsRange
                        .maxFps;
                if (match) {
                    CamLog.d(TAG, "mached.");
                    return true;
                }
            }
        }
        CamLog.d(TAG, "not match");
        return false;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage event) {
        if (event.getWhat() == WhatDefine.WHAT_CAMERA_SERVER_CONFIG_STREAM) {
            // The id is trimmed before use, so " 0" and "0" share one entry.
            String cameraId = event.getData().optString("camera_id");
            if (cameraId != null) {
                // optInt reads a missing minFps or maxFps as 0, so such a message stores 0 for
                // that bound.
                int minFps = event.getData().optInt("minFps");
                int maxFps = event.getData().optInt("maxFps");
                putRange(cameraId.trim(), minFps, maxFps);
            }
        } else if (WhatDefine.WHAT_CAMERA_CLOSE == event.getWhat()) {
            String cameraId = event.getData().optString("camera_id");
            if (cameraId != null) {
                mAppFpsRanges.remove(cameraId.trim());
            }
        }
        // Returns false for every message, including the two kinds it handles.
        return false;
    }

    /**
     * Overwrites both bounds of an existing entry in place, otherwise inserts a new one, so the
     * latest configuration for a camera wins.
     */
    private void putRange(String cameraId, int minFps, int maxFps) {
        if (mAppFpsRanges.containsKey(cameraId)) {
            AppFpsRange fpsRange = mAppFpsRanges.get(cameraId);
            fpsRange.minFps = minFps;
            fpsRange.maxFps = maxFps;
        } else {
            AppFpsRange fpsRange = new AppFpsRange();
            fpsRange.minFps = minFps;
            fpsRange.maxFps = maxFps;
            mAppFpsRanges.put(cameraId, fpsRange);
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        Iterator<Map.Entry<String, AppFpsRange>> callIter = mAppFpsRanges.entrySet().iterator();
        while (callIter.hasNext()) {
            Map.Entry<String, AppFpsRange> entry = callIter.next();
            String cameraId = entry.getKey();
            AppFpsRange appFpsRange = entry.getValue();
            pw.println("        cameraId:" + cameraId);
            pw.println("                 minFps:      " + appFpsRange.minFps);
            pw.println("                 maxFps:      " + appFpsRange.maxFps);
        }
    }

    /**
     * The -1 defaults are never seen in the map, because putRange sets both fields before an
     * object is stored.
     */
    private class AppFpsRange {
        int minFps = -1;
        int maxFps = -1;
    }
}
