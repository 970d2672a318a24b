/*
 * Stores capture diagnostics that arrive as socket messages. For a capture-detail message, it
 * writes one TABLE_CAPTURE_DETAIL row per pipeline step, then one TABLE_CAPTURE summary row that
 * adds the foreground app and face-beauty status from InfoCollector. Both kinds of row carry the
 * message's transaction_id as the jpg name, which links the details to their summary. Messages are
 * handled in ASYNC mode. match always returns false, so this monitor never takes part in rule
 * matching.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.ContentValues;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.TABLE_CAPTURE;
import com.xiaomi.cameramind.db.TABLE_CAPTURE_DETAIL;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaptureMonitor extends BaseMonitor {
    private static final String TAG = "CaptureMonitor";

    public boolean match(Attr attr) {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public boolean onMessageEvent(SocketMessage event) {
        int what = event.getWhat();
        switch (what) {
        case WhatDefine.WHAT_CAMERA_APP_PILE:
            // App-pile messages are claimed by returning true, but nothing is done with them.
            return true;

        case WhatDefine.WHAT_CAPTURE_DETAIL:
            processCaptureDetail(event.getData());
            return true;
        }
        return false;
    }

    private void processCaptureDetail(JSONObject captureObj) {
        if (captureObj == null) {
            return;
        }

        // Without a transaction_id nothing is written, since that value is what links every row.
        String jpegName = captureObj.optString("transaction_id", "");
        if (TextUtils.isEmpty(jpegName)) {
            return;
        }

        // Missing numeric fields fall back to 0 for the measurements and -1 for the camera mode,
        // id and face count.
        double iso = captureObj.optDouble("iso", 0);
        double lux = captureObj.optDouble("lux", 0);
        long exposureTime = captureObj.optLong("exposure_time", 0);
        int camMode = captureObj.optInt("cam_mode", -1);
        int camId = captureObj.optInt("cam_id", -1);
        double fstop = captureObj.optDouble("fstop", 0);
        int faceNum = captureObj.optInt("face_detect", -1);
        // Without a steps array no rows are written, not even the summary.
        JSONArray stepArray = captureObj.optJSONArray("steps");
        if (stepArray == null) {
            return;
        }

        CamLog.i(TAG, "step size : " + stepArray.length());

        try {
            // Each array element is an object mapping step names to field objects, and each step
            // name yields its own detail row.
            for (int index = 0; index < stepArray.length(); index++) {
                try {
                    JSONObject stepObj = stepArray.getJSONObject(index);
                    Iterator<String> stepIter = stepObj.keys();
                    while (stepIter.hasNext()) {
                        String stepName = stepIter.next();
                        JSONObject stepInfo = stepObj.getJSONObject(stepName);
                        Iterator<String> stepInfoIter = stepInfo.keys();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(TABLE_CAPTURE_DETAIL.COL_NAME_NAME.mColName, stepName);
                        contentValues.put(TABLE_CAPTURE_DETAIL.COL_JPGNAME.mColName, jpegName);
                        while (stepInfoIter.hasNext()) {
                            String childName = stepInfoIter.next();
                            // Every value is read as a string. The id, timestamp and stage are
                            // parsed back with XmlUtil using -1 as the fallback, and fields other
                            // than the four named are ignored.
                            String childValue = stepInfo.optString(childName);
                            if ("pipeline_name".equals(childName)) {
                                contentValues.put(TABLE_CAPTURE_DETAIL.COL_NAME_PIPLELINE_NAME.mColName, childValue);
                            } else if ("cam_id".equals(childName)) {
                                contentValues.put(TABLE_CAPTURE_DETAIL.COL_NAME_CAMERA_ID.mColName, XmlUtil.parserInt(childValue, -1));
                            } else if ("timestamp".equals(childName)) {
                                contentValues.put(TABLE_CAPTURE_DETAIL.COL_NAME_TIME.mColName, XmlUtil.parserLong(childValue, -1));
                            } else if ("node_stage".equals(childName)) {
                                contentValues.put(TABLE_CAPTURE_DETAIL.COL_NAME_NODE_STAGE.mColName, XmlUtil.parserInt(childValue, -1));
                            }
                        }
                        DBManager.getInstance().insert(TABLE_CAPTURE_DETAIL.getTableName(), contentValues, null);
                    }
                } catch (Exception e) {
                    // A malformed step returns from the whole method. Detail rows already inserted
                    // stay, and the summary row is not written.
                    return;
                }
            }
            // The summary is written only after every step has been processed.
            ContentValues captureCV = new ContentValues();
            // The app recorded is the one in the foreground when the message is processed, and the
            // time below is likewise the processing time.
            String currentPN = InfoCollector.getInstance().getTopAppPackageName();
            String currentAN = InfoCollector.getInstance().getTopAppActivityName();
            captureCV.put(TABLE_CAPTURE.COL_PACKAGE_NAME.mColName, currentPN);
            captureCV.put(TABLE_CAPTURE.COL_ACTIVITY_NAME.mColName, currentAN);
            captureCV.put(TABLE_CAPTURE.COL_TIME.mColName, System.currentTimeMillis());
            captureCV.put(TABLE_CAPTURE.COL_JPGNAME.mColName, jpegName);
            captureCV.put(TABLE_CAPTURE.COL_CAMERA_ID.mColName, camId);
            captureCV.put(TABLE_CAPTURE.COL_CAMERA_MODE.mColName, camMode);
            captureCV.put(TABLE_CAPTURE.COL_ISO.mColName, iso);
            captureCV.put(TABLE_CAPTURE.COL_EXPOSURE_TIME.mColName, exposureTime);
            captureCV.put(TABLE_CAPTURE.COL_FSTOP.mColName, fstop);
            captureCV.put(TABLE_CAPTURE.COL_LUX.mColName, lux);
            captureCV.put(TABLE_CAPTURE.COL_FACE_DETECT.mColName, faceNum);
            String faceBeauty = InfoCollector.getInstance().getStatus("face_beauty");
            // The face-beauty column is filled only when InfoCollector has that status.
            if (faceBeauty != null) {
                captureCV.put(TABLE_CAPTURE.COL_FACE_BEAUTY.mColName, XmlUtil.parserInt(faceBeauty, -1));
            }
            DBManager.getInstance().insert(TABLE_CAPTURE.getTableName(), captureCV, null);
            // Counted only when the summary insert finishes without throwing; the outer catch
            // silently drops any exception from the summary step.
            addStatistics("DataUpdate");
        } catch (Exception e) {
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        detail:      ");
    }

}
