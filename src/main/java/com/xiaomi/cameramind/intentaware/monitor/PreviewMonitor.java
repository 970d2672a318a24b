/*
 * Stores preview timing reports from camera socket messages in the database, in two steps. A
 * WHAT_PREVIEW_DETAIL message first inserts one summary row in TABLE_PREVIEW with the top app's
 * package, its activity and the current time. When that insert reports its row id, MyCallback
 * turns the message's JSON steps into TABLE_PREVIEW_DETAIL rows that point at that id. match
 * always returns false, so this monitor records data but adds no policy conditions.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.ContentValues;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.db.DBCallback;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.TABLE_PREVIEW;
import com.xiaomi.cameramind.db.TABLE_PREVIEW_DETAIL;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;

import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewMonitor extends BaseMonitor {

    private static final String TAG = "PreviewMonitor";

    @Override
    public boolean match(Attr attr) {
        return false;
    }

    /**
     * Runs asynchronously. The detail rows wait for the summary insert's callback because they
     * need its row id.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public boolean onMessageEvent(SocketMessage message) {
        switch (message.getWhat()) {
            case WhatDefine.WHAT_PREVIEW_DETAIL: {
                try {
                    final MyCallback myDBCallback = new MyCallback("insertPreviewRecord");
                    // The JSON payload rides on the callback so that the detail rows can be built
                    // after the insert completes.
                    myDBCallback.mMessage = message.getData();
                    ContentValues values = new ContentValues();
                    values.put(TABLE_PREVIEW.COL_NAME_PACKAGE_NAME.mColName, InfoCollector.getInstance().getTopAppPackageName());
                    values.put(TABLE_PREVIEW.COL_NAME_ACTIVITY_NAME.mColName, InfoCollector.getInstance().getTopAppActivityName());
                    values.put(TABLE_PREVIEW.COL_NAME_TIME.mColName, System.currentTimeMillis());
                    DBManager.getInstance().insert(
                            TABLE_PREVIEW.getTableName(),
                            values,
                            myDBCallback,
                            true);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Also reached after a caught exception, so this message kind is still reported as
            // handled; only other kinds return false.
            return true;
            default:break;
        }
        return false;
    }

    /**
     * Prints only a label, since no preview state is kept in memory.
     */
    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        detail:      ");
    }

    /**
     * DBCallback whose eventName selects the work done with the result. Only "insertPreviewRecord"
     * is handled; any other name does nothing.
     */
    private class MyCallback implements DBCallback {
        String eventName = "";
        JSONObject mMessage;

        public MyCallback(String eventName) {
            this.eventName = eventName;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public void onResult(Object[] results) {
            if(eventName.equals("insertPreviewRecord")) {
                // results[0] is taken as the new summary row's id and stored in every detail row
                // as COL_PREVIEW_ID.
                long insertRet = (long) results[0];
                if (mMessage == null) {
                    CamLog.e(TAG, "insert preview record, but message is null.");
                    return;
                }

                try {
                    String transactionId = mMessage.optString("transaction_id", "");
                    // A missing transaction_id reads as the empty string and is rejected here as
                    // well, so only preview transactions produce detail rows.
                    if (!transactionId.startsWith("preview")) {
                        CamLog.d(TAG, "preview record details transaction id not start with preview.");
                        return;
                    }

                    // Message-level fields are read once, falling back to -1 or 0, and copied into
                    // every detail row.
                    int camMode = mMessage.optInt("cam_mode", -1);
                    int camId = mMessage.optInt("cam_id", -1);
                    double iso = mMessage.optDouble("iso", 0);
                    double fstop = mMessage.optDouble("fstop", 0);
                    double lux = mMessage.optDouble("lux", 0);
                    long exposureTime = mMessage.optLong("t_exposeur", 0);
                    int requestId = mMessage.optInt("req_id", -1);
                    int faceDetect = mMessage.optInt("face_detect", -1);
                    JSONArray stepArray = mMessage.optJSONArray("steps");
                    CamLog.i(TAG, "step size : " + stepArray.length() + ", id:" + insertRet);

                    // Builds one row per key of each step object, so a step with keys for two
                    // nodes yields two rows. An exception, such as from a step that is not a JSON
                    // object, ends the loop; rows already inserted stay.
                    for (int i = 0; i < stepArray.length() ; i++) {
                        JSONObject stepContent = stepArray.getJSONObject(i);

                        Iterator<String> it = stepContent.keys();
                        while (it.hasNext()) {
                            ContentValues values = new ContentValues();
                            values.put(TABLE_PREVIEW_DETAIL.COL_PREVIEW_ID.mColName, insertRet);
                            values.put(TABLE_PREVIEW_DETAIL.COL_REQUEST_ID.mColName, requestId);
                            values.put(TABLE_PREVIEW_DETAIL.COL_FSTOP.mColName, fstop);
                            values.put(TABLE_PREVIEW_DETAIL.COL_ISO.mColName, iso);
                            values.put(TABLE_PREVIEW_DETAIL.COL_CAMERA_MODE.mColName, camMode);
                            values.put(TABLE_PREVIEW_DETAIL.COL_CAMERA_ID.mColName, camId);
                            values.put(TABLE_PREVIEW_DETAIL.COL_LUX.mColName, lux);
                            values.put(TABLE_PREVIEW_DETAIL.COL_EXPOSURE_TIME.mColName, exposureTime);
                            values.put(TABLE_PREVIEW_DETAIL.COL_FACE_DETECT.mColName, faceDetect);

                            String key = it.next();
                            values.put(TABLE_PREVIEW_DETAIL.COL_NAME.mColName, key);

                            // Each key must map to an object whose fields fill or override
                            // columns. A cam_id here replaces the message-level camera id, and
                            // unknown fields are skipped.
                            JSONObject details = stepContent.getJSONObject(key);
                            Iterator<String> dIterator = details.keys();
                            while (dIterator.hasNext()) {
                                String dKey = dIterator.next();
                                String dValue = details.optString(dKey);
                                if (dKey.equals("time")) {
                                    // A value that does not parse is stored as -1 through the
                                    // XmlUtil parser fallback.
                                    values.put(TABLE_PREVIEW_DETAIL.COL_TIME.mColName, XmlUtil.parserLong(dValue, -1));
                                } else if (dKey.equals("pipeline_name")) {
                                    values.put(TABLE_PREVIEW_DETAIL.COL_PIPLELINE_NAME.mColName, dValue);
                                    // For example, key "pipeA_nodeB" with pipeline_name "pipeA"
                                    // stores name "nodeB", skipping one separator character. A
                                    // key that does not go on past the pipeline name keeps its name.
                                    if (key.startsWith(dValue) && key.length() > dValue.length()) {
                                        String nodeName = key.substring(dValue.length() + 1);
                                        values.put(TABLE_PREVIEW_DETAIL.COL_NAME.mColName, nodeName);
                                    }
                                } else if (dKey.equals("cam_id")) {
                                    values.put(TABLE_PREVIEW_DETAIL.COL_CAMERA_ID.mColName, XmlUtil.parserInt(dValue, -1));
                                } else if ("node_stage".equals(dKey)) {
                                    values.put(TABLE_PREVIEW_DETAIL.COL_NODE_STAGE.mColName, XmlUtil.parserInt(dValue, -1));
                                } else if ("sequence_id".equals(dKey)){
                                    values.put(TABLE_PREVIEW_DETAIL.COL_SEQUENCE_ID.mColName, XmlUtil.parserInt(dValue, -1));
                                }
                            }
                            // The current face_beauty status is read for each row; when it is
                            // absent, the column is left out.
                            String faceBeauty = InfoCollector.getInstance().getStatus("face_beauty");
                            if (faceBeauty != null) {
                                values.put(TABLE_PREVIEW_DETAIL.COL_FACE_BEAUTY.mColName, XmlUtil.parserInt(faceBeauty, -1));
                            }
                            // Detail inserts pass no callback, so their results are not checked.
                            DBManager.getInstance().insert(
                                    TABLE_PREVIEW_DETAIL.getTableName(),
                                    values,
                                    null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
