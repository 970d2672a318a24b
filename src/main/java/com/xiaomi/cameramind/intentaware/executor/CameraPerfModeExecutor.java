/*
 * Turns an action's androidLog, offlineLog and halTrace attributes into three 0/1 switches and
 * posts them on the event bus as a camera-mode control message for the camera provider process.
 * Each switch defaults to 1 and becomes 0 only for an all-digit value that parses to no more than
 * 0. While a bug report is running, all three switches are forced to 1. The joined switch string
 * is kept in mLastValue so that an unchanged setting is not published twice.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.CatchLogReceiver;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextUtils;

public class CameraPerfModeExecutor extends BaseExecutor {
    public String TAG = "CameraPerfModeExecutor";
    /**
     * Last published switch string, null until the first publish. Each new string is compared with
     * it to skip repeats.
     */
    private String mLastValue = null;

    @Override
    public boolean doAction(Action action) {
        // A null action returns true without publishing or touching mLastValue.
        if (null == action) {
            return true;
        }

        CamLog.i(TAG, "doAction begin.");

        final String KEY_STR_ANDROIDLOG = "androidLog";
        final String KEY_STR_OFFLINELOG = "offlineLog";
        final String KEY_STR_HALTRACE = "halTrace";

        Attr attr_androidlog = action.getAttrByName(KEY_STR_ANDROIDLOG);
        Attr attr_offlinelog = action.getAttrByName(KEY_STR_OFFLINELOG);
        Attr attr_haltrace = action.getAttrByName(KEY_STR_HALTRACE);

        // Each switch has a parsed value and a Tmp copy that the bug-report override may change.
        // Only the Tmp copies are published.
        int androidLog = 1;
        int androidLogTmp= 1;
        int offlineLog = 1;
        int offlineLogTmp = 1;
        int haltrace = 1;
        int haltraceTmp = 1;
        String valueTmp = null;

        if (null != attr_androidlog) {
            valueTmp = attr_androidlog.getValue();
            if (TextUtils.isDigitsOnly(valueTmp)) {
                // Any positive number maps to 1 and anything else to 0, so "5" gives 1 and "0"
                // gives 0. A non-digit value leaves the default of 1.
                androidLog = (AttrValueUtil.parseInt(valueTmp) > 0) ? 1 : 0;
                androidLogTmp = androidLog;
            }
        }

        if (null != attr_offlinelog) {
            valueTmp = attr_offlinelog.getValue();
            if (TextUtils.isDigitsOnly(valueTmp)) {
                offlineLog = (AttrValueUtil.parseInt(valueTmp) > 0) ? 1 : 0;
                offlineLogTmp = offlineLog;
            }
        }

        if (null != attr_haltrace) {
            valueTmp = attr_haltrace.getValue();
            if (TextUtils.isDigitsOnly(valueTmp)) {
                haltrace = (AttrValueUtil.parseInt(valueTmp) > 0) ? 1 : 0;
                haltraceTmp = haltrace;
            }
        }

        // force all logging on while a bug report is running
        if (CatchLogReceiver.BugReportStart()) {
            androidLogTmp = 1;
            offlineLogTmp = 1;
            haltraceTmp = 1;
        }

        // Example: androidLog=0 with the other two attributes absent gives "0|1|1". If that equals
        // mLastValue, the method returns before publishing.
        String dataBackUp = androidLogTmp + "|" + offlineLogTmp + "|" + haltraceTmp;
        CamLog.i(TAG, "doAction dataBackUp:" + dataBackUp);
        if(null != mLastValue) {
            if(dataBackUp.equals(mLastValue)) {
                return false;
            }
        }
        CamLog.i(TAG, "doAction mLastValue:" + mLastValue);
        final String CAM_PROCESS_NAME = "vendor.qti.camera.provider-service_64";
        // Reuses a pooled message when the pool has one, and otherwise builds a new one.
        PublishSocketMessage message = ObjectPool.obtain(PublishSocketMessage.class);
        if (null == message) {
            message = new PublishSocketMessage();
        }
        message.setProcessName(CAM_PROCESS_NAME);
        message.setWhat(WhatDefine.WHAT_CMD_CONTROLLER_CAMERA_MODE);
        message.putData(KEY_STR_ANDROIDLOG, "" + androidLogTmp);
        message.putData(KEY_STR_OFFLINELOG, "" + offlineLogTmp);
        message.putData(KEY_STR_HALTRACE, "" + haltraceTmp);
        CameraMindContext.getEventBus().post(message);

        mLastValue = dataBackUp;

        CamLog.i(TAG, "doAction func done.");
        return false;
    }

}
