/*
 * Sends the camera server the brightness thresholds named in policy cases and matches
 * SensitivityAttr ranges against the latest brightness value it reports. Parsing runs in order:
 * onStartParse empties the thresholds, onTagTakePosition adds the min and max of each
 * SensitivityAttr inside a Case, and onEndParsed publishes them as a sticky brightnessLevels
 * message to cameraserver. onMessageEvent stores each received brightness and triggers a policy
 * adjustment when the value changes.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SensitivityAttr;
import com.xiaomi.cameramind.intentaware.utils.IntegerThreshold;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Case;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class  SensitivityMonitor extends BaseMonitor {
    private static final String TAG = "SensitivityMonitor";
    /**
     * -1 means no brightness has been received yet; match fails for every attribute while it
     * holds.
     */
    private AtomicInteger mSensitivity = new AtomicInteger(-1);
    private IntegerThreshold mSensitivityThresholds = new IntegerThreshold();

    @Override
    public void onStartParse() {
        mSensitivityThresholds.clear();
    }

    @Override
    public void onTagTakePosition(XmlTag tag) {
        if (tag == null) return;
        if (!(tag instanceof Case)) return;

        ArrayList <Attr> attrs = tag.getAttrs();
        if (attrs != null && attrs.size() > 0) {
            for (int i = 0; i < attrs.size(); i++) {
                Attr attr = attrs.get(i);
                onAttr(attr);
            }
        }
    }

    @Override
    public void onEndParsed() {
        // Reuses a pooled message when one is available. Thresholds are copied into the array in
        // index order, and an empty set still sends an empty array.
        PublishSocketMessage message = ObjectPool.obtain(PublishSocketMessage.class);
        if (message == null) message = new PublishSocketMessage();

        CamLog.d(TAG, "send sensitivity thresholds " + mSensitivityThresholds.size());
        message.setStickyType(WhatDefine.WHAT_CMD_SENSITIVITY_THRESHOLDS);
        message.setProcessName("cameraserver");
        message.setWhat(WhatDefine.WHAT_CMD_SENSITIVITY_THRESHOLDS);
        JSONArray array = new JSONArray();
        for (int i = 0; i < mSensitivityThresholds.size(); i++) {
            array.put(mSensitivityThresholds.get(i));
        }

        message.putData("brightnessLevels", array);
        CameraMindContext.getEventBus().post(message);
    }

    private void onAttr(Attr attr) {
        if (attr instanceof SensitivityAttr) {
            SensitivityAttr sa = (SensitivityAttr) attr;
            mSensitivityThresholds.addThreshold(sa.getMin());
            mSensitivityThresholds.addThreshold(sa.getMax());
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage message) {
        if (WhatDefine.WHAT_RECV_SENSITITY == message.getWhat()) {
            // A message without brightnessValue stores -1, putting the monitor back in the
            // no-value state. getAndSet compares and stores in one step, so adjust runs once per
            // actual change, with the new value in its reason.
            int value = message.getData().optInt("brightnessValue", -1);
            int old = mSensitivity.getAndSet(value);
            CamLog.d(TAG, "recv brightness " + value);
            if (old != value) {
                PolicyEngine.getInstance().adjust("brightness change#" + value);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable{
        super.finalize();
    }

    /**
     * Matches when brightness lies in [min, max), and a bound set to -1 is not checked. For
     * example, min 100 and max 300 match 100 and 299 but not 99 or 300, and min 100 with max -1
     * matches 5000.
     */
    @Override
    public boolean match(Attr attr)
    {
        if (attr instanceof SensitivityAttr) {
            SensitivityAttr sensitivityAttr = (SensitivityAttr) attr;
            int value = mSensitivity.get();
            if (value == -1) {
                return false;
            }
            if (sensitivityAttr.getMin() > value && sensitivityAttr.getMin() != -1) {
                return false;
            }

            if (value >= sensitivityAttr.getMax() && sensitivityAttr.getMax() != -1) {
                return false;
            }

            CamLog.i(TAG, "sensitivity match");
            return true;
        }

        return false;
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        mSensitivity:      " + mSensitivity.get());
        writer.println("        thresholds:" + mSensitivityThresholds.toString());
    }
}
