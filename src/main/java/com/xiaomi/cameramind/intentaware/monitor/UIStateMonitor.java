/*
 * Keeps camera UI state reported over socket messages and answers policy attribute checks against
 * it. onMessageEvent reads each supported message type and updates the camera id, mode, record
 * state, open-camera list and opener package, capture flag and UI video fps. It calls
 * PolicyEngine.adjust after many of these updates. match compares each Attr subclass with the
 * current fields, and a matching CameraStageAttr can also arm a capture-expiry timer. The capture
 * flag is set by click-down and snap-click events and cleared by a full-image save of the last
 * snapped image or by delayed runnables on the IntentAwareThread handler. Every app pile message
 * is also inserted as a row into the pile table.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.ContentValues;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.TABLE_PILE;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.EventManager;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CamModeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraIdAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraStageAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CameraUsingAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.RecordStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.VideoFpsAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class UIStateMonitor extends BaseMonitor {
    private static final String TAG = "UIStateMonitor";

    public static final int TEMPLATE_PREVIEW = 1 ;
    public static final int TEMPLATE_STILL_CAPTURE = 2 ;
    public static final int TEMPLATE_RECORD = 3 ;
    public static final int TEMPLATE_VIDEO_SNAPSHOT = 4 ;
    public static final int TEMPLATE_ZERO_SHUTTER_LAG = 5 ;
    public static final int TEMPLATE_MANUAL = 6 ;

    /**
     * -1 means no stream has been configured yet, and while it holds, match rejects every
     * CameraIdAttr.
     */
    private AtomicInteger mCameraId = new AtomicInteger(-1);
    /**
     * -1 means unknown mode; messages carrying a mode of -1 never overwrite it, so once set it
     * only changes to another real mode.
     */
    private AtomicInteger mMode = new AtomicInteger(-1);
    private AtomicInteger mAppUIVideoWidth = new AtomicInteger(0);
    private AtomicInteger mAppUIVideoHeight = new AtomicInteger(0);
    /**
     * Filled from the app's video-setting event and only printed by dump.
     */
    private String mAppVideoUIResolution = "" ;
    /**
     * Set from videoFps in the video-setting event; a missing value stores -1, which then only
     * matches an attr of "-1".
     */
    private AtomicInteger mAppUIVideoFps = new AtomicInteger(0);
    /**
     * Overwritten by every config-stream message, -1 when the field is absent, and only printed by
     * dump.
     */
    private int mCaptureResultCnt = -1 ;
    /**
     * Maps a camera id to the role ids from the most recent config stream for that camera that had
     * a non-empty role_ids array.
     */
    private HashMap<Integer, ArrayList<Integer>> mRoleIDMap = new HashMap<>();
    /**
     * Ids of cameras currently open; kept free of duplicates, and its emptiness decides
     * mIsCameraUsing after a close.
     */
    private ArrayList<Integer> mUsingCameraIDs = new ArrayList<>();

    /**
     * -1 means unknown, and record-begin and record-stop events store 1 and 0.
     */
    private AtomicInteger mRecordState = new AtomicInteger(-1);

    /**
     * Set true by any open message and recomputed from mUsingCameraIDs on close.
     */
    private volatile boolean mIsCameraUsing = false;
    /**
     * 1 while a capture is in progress, 0 otherwise.
     */
    private volatile AtomicInteger mIsCameraCaptureing = new AtomicInteger(0);

    /**
     * Counts snap clicks; while it is ahead of mCaptureAdjustCnt, a matching CameraStageAttr check
     * arms the capture-expiry timer and advances mCaptureAdjustCnt by one.
     */
    private volatile AtomicInteger mCaptureRequestCnt = new AtomicInteger(0);
    private volatile AtomicInteger mCaptureAdjustCnt = new AtomicInteger(0);
    /**
     * Package of the most recent opener; any close clears it, even when other cameras stay open.
     */
    private volatile String mCameraUsingPkgName = "";
    /**
     * Image name from the last snap click; a full-image save clears the capture flag only when its
     * name equals this one.
     */
    private volatile String mLastSnapshotImgName = "";

    /**
     * Dispatches on the attr's runtime type; unknown types, and CameraUsingAttr or CameraStageAttr
     * checks that do not match, fall through to false.
     */
    @Override
    public boolean match(Attr attr) {
        if(attr instanceof CameraIdAttr) {
            CameraIdAttr id = (CameraIdAttr) attr;

            int currCameraId = mCameraId.get();
            int attrCameraId = id.getCameraId() ;
            CamLog.d(TAG, " attrCameraId:" + attrCameraId + " currCameraId:" + currCameraId);
            // An unconfigured camera matches no camera id attr, not even BACK.
            if (-1 == currCameraId) return false;

            // A FRONT attr needs an exact id; a BACK attr matches any non-negative id other than
            // front, so with current id 2 a BACK attr returns true.
            if (CameraIdAttr.CAMERA_FACING_FRONT == attrCameraId) {
                return (currCameraId == id.getCameraId());
            }else if (CameraIdAttr.CAMERA_FACING_BACK == attrCameraId){
                if (currCameraId == CameraIdAttr.CAMERA_FACING_FRONT) return false;
                else if (currCameraId >= 0) return true;
            }

            // Any other attr id needs the current id to be equal to it.
            return (currCameraId == id.getCameraId()) ;
        }else if(attr instanceof CamModeAttr){
            CamModeAttr mode = (CamModeAttr)attr;
            int currMode = mMode.get();
            CamLog.d(TAG, "cammode current:" + mMode.get() + " attr:" + mode.getMode());
            if (-1 == currMode) return false;
            return (currMode == mode.getMode());
        }else if(attr instanceof RecordStateAttr){
            RecordStateAttr record = (RecordStateAttr)attr ;
            CamLog.d(TAG, "record stat:" + mRecordState.get() + " attr state:" + record.getState());
            // Compared without an unknown check, so an attr state of -1 matches before any record
            // state has arrived.
            return (record.getState() == mRecordState.get());
        }else if(attr instanceof CameraUsingAttr){
            CameraUsingAttr using = (CameraUsingAttr)attr ;
            CamLog.d(TAG, "camera using current:" + mIsCameraUsing + " condition:" + using.getCondition());
            // A condition of "true" or "false" is checked against the using flag; any other
            // non-null text is taken as a package name and compared with the current opener; a
            // null condition never matches.
            if (null != using.getCondition() && (using.getCondition().equals("true") || using.getCondition().equals("false"))) {
                if ((mIsCameraUsing && "true".equals(using.getCondition()))
                        || (!mIsCameraUsing && "false".equals(using.getCondition()))){
                    return true;
                }
            }else if(null != using.getCondition()) {
                CamLog.d(TAG, "camera using current:" + mIsCameraUsing + " condition:" + using.getCondition() + " currentpkg:" + mCameraUsingPkgName);
                if(using.getCondition().equals(mCameraUsingPkgName)) return true;
            }
        }else if(attr instanceof CameraStageAttr){
            boolean currentIsCaptureing = false;
            CameraStageAttr stage = (CameraStageAttr)attr ;
            CamLog.d(TAG, "camera captureing:" + mIsCameraCaptureing.get() + " attr state:" + stage.getValue());
            if(mIsCameraCaptureing.get() == 1){
                currentIsCaptureing = true;
            }else{
                currentIsCaptureing = false;
            }
            // Matches when the attr's capturing flag equals the current one; the timer work below
            // is a side effect of a successful match.
            if(currentIsCaptureing == stage.isCaptureing()) {
                if(mCaptureRequestCnt.get() > mCaptureAdjustCnt.get()) {
                    // Default expiry of 3000 ms, replaced by the snapshotPerfTimeout config value;
                    // a non-numeric value makes Long.parseLong throw out of match.
                    long timoutVal = 3000L;//ms
                    Item item = PolicyEngine.getInstance().getConfigItem("system_configuration", "snapshotPerfTimeout");
                    if (item != null) {
                        String value = item.getItemValue();
                        if(value != null) {
                            timoutVal = Long.parseLong(value);
                            CamLog.d(TAG, "expired time set :" + timoutVal);
                        }else{
                            CamLog.d(TAG, "no value be set, default expired time set " + timoutVal);
                        }
                    }else{
                        CamLog.d(TAG, "no config item, default expired time set " + timoutVal);
                    }
                    // Consumes one pending snap request per matching call, so two snap clicks arm
                    // the timer on the next two matching checks, each restarting the countdown.
                    mCaptureAdjustCnt.set(mCaptureAdjustCnt.get() + 1);
                    // Removing before posting leaves at most one pending capture expiry, so a new
                    // request restarts the delay instead of adding a second run.
                    IntentAwareThread.getHandler().removeCallbacks(CaptureExpiredRunable);
                    IntentAwareThread.getHandler().postDelayed(CaptureExpiredRunable, timoutVal);
                }
                return true;
            }
        }else if(attr instanceof VideoFpsAttr){
            VideoFpsAttr fps = (VideoFpsAttr)attr;
            CamLog.d(TAG, "UI Fps Setting:" + mAppUIVideoFps.get() + " attr fps:" + fps.getValue());
            if(null == fps.getValue()) return false;
            return (fps.getValue().equals(""+mAppUIVideoFps.get()));
        }
        return false;
    }

    /**
     * Posted from match with the configurable delay; clears the capture flag and re-runs the
     * policy so capture-dependent rules can release.
     */
    private Runnable CaptureExpiredRunable = new Runnable() {
        @Override
        public void run() {
            CamLog.d(TAG, "capture expired");
            mIsCameraCaptureing.set(0);
            CamLog.d(TAG, "Captureing false");
            PolicyEngine.getInstance().adjust("capture expired");
        }
    };

    /**
     * Same effect as the capture runnable, but a separate object so its fixed 1500 ms timer is
     * cancelled and reposted independently of the configurable one.
     */
    private Runnable SnapshotExpiredRunable = new Runnable() {
        @Override
        public void run() {
            CamLog.d(TAG, "snapshot expired");
            mIsCameraCaptureing.set(0);
            CamLog.d(TAG, "Captureing false");
            PolicyEngine.getInstance().adjust("capture expired");
        }
    };

    /**
     * Handles five message types and ignores the rest; it returns false in every case.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage msg) {
        if(msg.getWhat() == WhatDefine.WHAT_CAMERA_SERVER_CONFIG_STREAM) {
            CamLog.d(TAG, "recv configstream " + msg.getJsonBody().toString());
            boolean isCameraIdToggle = false ;
            // An empty camera_id becomes -1, while non-numeric text makes Integer.parseInt throw.
            String cameraIdStr = msg.getData().optString("camera_id").trim();
            CamLog.d(TAG, "cameraidStr:" + cameraIdStr);
            int cameraId = -1 ;
            if (!TextUtils.isEmpty(cameraIdStr)) cameraId = Integer.parseInt(cameraIdStr);
            int cammode = msg.getData().optInt("app_module", -1);
            // Unlike the mode, the camera id is always overwritten, even with -1.
            if(mCameraId.getAndSet(cameraId) != cameraId) isCameraIdToggle = true ;
            // A missing app_module reads as -1, which, like an explicit -1, leaves the mode
            // unchanged.
            if(-1 != cammode && mMode.getAndSet(cammode) != cammode) {
                EventManager.getInstance().addEvent(EventManager.EVENT_CAMERA_MODE_TOGGLE);
                isCameraIdToggle = true;
            }
            // A single adjust covers an id change, a mode change or both.
            if (isCameraIdToggle) PolicyEngine.getInstance().adjust("cameraIdChange");

            mCaptureResultCnt = msg.getData().optInt("capture_result_count", -1) ;

            JSONArray roleids = msg.getData().optJSONArray("role_ids");
            // Role ids are stored only for a real camera with a non-empty array; the old list for
            // that camera is cleared and refilled, and entries read as -1 are dropped, so [3, "x",
            // 5] stores [3, 5].
            if (cameraId >= 0 && roleids != null && roleids.length() > 0) {
                ArrayList<Integer> inlistRoleids = mRoleIDMap.get(cameraId);
                if (null == inlistRoleids) {
                    inlistRoleids = new ArrayList<>();
                    mRoleIDMap.put(cameraId, inlistRoleids);
                } else {
                    inlistRoleids.clear();
                }

                int roleid;
                for (int j = 0; j < roleids.length(); j++) {
                    roleid = roleids.optInt(j, -1);
                    if (roleid != -1) inlistRoleids.add(roleid);
                }
            }

            addStatistics("DataUpdate");
        }else if(WhatDefine.WHAT_CAMERA_OPEN == msg.getWhat()){
            mCameraUsingPkgName = msg.getData().optString("package_name").trim();
            String cameraIdStr = msg.getData().optString("camera_id").trim();
            CamLog.d(TAG, "cameraidStr:" + cameraIdStr);
            if(!TextUtils.isEmpty(cameraIdStr)) {
                int cameraId = Integer.parseInt(cameraIdStr);
                addUsingCameraId(cameraId);
            }
            // Marked in use even when camera_id was empty and no id was recorded.
            mIsCameraUsing = true;
            addStatistics("DataUpdate");
        }else if(WhatDefine.WHAT_CAMERA_CLOSE == msg.getWhat()){
            mCameraUsingPkgName = "";
            String cameraIdStr = msg.getData().optString("camera_id").trim();
            CamLog.d(TAG, "cameraidStr:" + cameraIdStr);
            if(!TextUtils.isEmpty(cameraIdStr)) {
                int cameraId = Integer.parseInt(cameraIdStr);
                rmUsingCameraId(cameraId);
            }
            // Recomputed from the id list, so closing one of two open cameras leaves the flag
            // true.
            mIsCameraUsing = isCameraUsing();
            // Adjusts on every close, tagged with the raw id text.
            PolicyEngine.getInstance().adjust("closeCamera#"+cameraIdStr);
            addStatistics("DataUpdate");
        }else if(msg.getWhat() == WhatDefine.WHAT_CAMERA_RECORD_STATE) {
            boolean isRecordToggle = false ;
            int state = msg.getData().optInt("state", -1);
            // A missing state is ignored, and the policy is re-run only when the stored state
            // actually changes.
            if(-1 != state && mRecordState.getAndSet(state) != state) isRecordToggle = true ;
            if (isRecordToggle) PolicyEngine.getInstance().adjust("recordState#"+state);
            addStatistics("DataUpdate");
        }else if(msg.getWhat() == WhatDefine.WHAT_CAMERA_APP_PILE) {
            boolean isCameraToggle = false;
            // Every field is read once up front because the same values feed both the state
            // updates and the database row.
            String affairId = msg.getData().optString("affairId").trim();
            String detailInfo = msg.getData().optString("detailInfo").trim();
            String imageUiqueId = msg.getData().optString("imageUniqueName").trim();
            long timestamp = msg.getData().optLong("timestamp", 0);
            int cameraMode = msg.getData().optInt("cameraMode", -1);
            int cameraId = msg.getData().optInt("cameraId", -1);
            int switchModeFrom = msg.getData().optInt("switchModeFrom", -1);
            int switchModeTo = msg.getData().optInt("switchModeTo", -1);
            int switchCamFrom = msg.getData().optInt("switchCamFrom", -1);
            int switchCamTo = msg.getData().optInt("switchCamTo", -1);
            String microModeEnable = msg.getData().optString("microModeEnable", "");

            String beginEndSymbol = msg.getData().optString("beginEndSymbol", "").trim();
            String eventType = msg.getData().optString("eventType", "").trim();
            String actionType = msg.getData().optString("actionType", "").trim();

            // Same mode rule as the config stream; the cameraId in this message goes only to the
            // database row and never updates mCameraId.
            if(-1 != cameraMode && mMode.getAndSet(cameraMode) != cameraMode) {
                EventManager.getInstance().addEvent(EventManager.EVENT_CAMERA_MODE_TOGGLE);
                isCameraToggle = true;
            }
            if (isCameraToggle) PolicyEngine.getInstance().adjust("camerModeChange#"+cameraMode);

            // Click-down sets the capture flag but neither counts a snap request nor records an
            // image name, so only the 1500 ms snapshot timer clears it.
            if (EventManager.EVENT_CODE_CLICK_ACTION_DOWN.equals(affairId)) {
                CamLog.d(TAG, " EventManager.EVENT_CLICK_ACTION_DOWN affairId:" + affairId);
                CamLog.d(TAG, "capture trigger(click down)");
                mIsCameraCaptureing.set(1);
                EventManager.getInstance().addEvent(EventManager.EVENT_STR_CLICK_ACTION_DOWN);
                PolicyEngine.getInstance().adjust("click down");
                triggerSnapShotExpiredTimer();
            }
            // Snap click counts a request so a later stage match arms the longer expiry, and
            // records the image name that the matching full-image save must carry.
            if (EventManager.EVENT_CODE_ON_SNAP_CLICK.equals(affairId)){
                CamLog.d(TAG, " EventManager.EVENT_CODE_ON_SNAP_CLICK affairId:" + affairId);
                CamLog.d(TAG, "capture trigger(snap click):" + imageUiqueId);
                mIsCameraCaptureing.set(1);
                CamLog.d(TAG, "Captureing true");
                mCaptureRequestCnt.set(mCaptureRequestCnt.get() + 1);
                EventManager.getInstance().addEvent(EventManager.EVENT_CODE_ON_SNAP_CLICK);
                PolicyEngine.getInstance().adjust("snap click");
                mLastSnapshotImgName = imageUiqueId;
                triggerSnapShotExpiredTimer();
            }else if (EventManager.EVENT_CODE_START_VIDEO_RECORD_BEGIN.equals(affairId)){
                // Record begin and stop set the state directly and adjust every time, unlike
                // WHAT_CAMERA_RECORD_STATE, which adjusts only on a change.
                mRecordState.getAndSet(1);
                PolicyEngine.getInstance().adjust("record start");
                addStatistics("DataUpdate");
            }else if (EventManager.EVENT_CODE_STOP_VIDEO_RECORD_BEGIN.equals(affairId)){
                mRecordState.getAndSet(0);
                PolicyEngine.getInstance().adjust("record stop");
                addStatistics("DataUpdate");
            }
            if (EventManager.EVENT_CODE_FULL_IMAGE_SAVE.equals(affairId))
            {
                CamLog.d(TAG, " EventManager.EVENT_CODE_FULL_IMAGE_SAVE affairId:" + affairId);
                CamLog.d(TAG, "capture done:" + imageUiqueId);
                // Saves of images other than the last snapped one are only logged and leave the
                // capture flag set.
                if(null != mLastSnapshotImgName && mLastSnapshotImgName.equals(imageUiqueId)){
                    mIsCameraCaptureing.set(0);
                    CamLog.d(TAG, "Captureing false");
                    EventManager.getInstance().addEvent(EventManager.EVENT_CODE_FULL_IMAGE_SAVE);
                    PolicyEngine.getInstance().adjust("fullImgSave");
                }
            }
            else if (EventManager.EVENT_APP_UI_VIDEO_SETTING.equals(affairId)){
                // A missing videoFps is stored as -1 and a missing resolution as an empty string.
                mAppUIVideoFps.set(msg.getData().optInt("videoFps", -1));
                mAppVideoUIResolution = msg.getData().optString("videoResolution");
                PolicyEngine.getInstance().adjust("video UI trigger");
            }

            //db para
            ContentValues values = new ContentValues();
            values.put(TABLE_PILE.COL_PILE_NAME.mColName, affairId);
            values.put(TABLE_PILE.COL_BEGIN_END_SYMBOL.mColName, beginEndSymbol);
            values.put(TABLE_PILE.COL_EVENT_TYPE.mColName, eventType);
            values.put(TABLE_PILE.COL_ACTION_TYPE.mColName, actionType);
            values.put(TABLE_PILE.COL_TIME.mColName, timestamp);
            values.put(TABLE_PILE.COL_PACKAGE_NAME.mColName, InfoCollector.getInstance().getTopAppPackageName());
            values.put(TABLE_PILE.COL_ACTIVITY_NAME.mColName, InfoCollector.getInstance().getTopAppActivityName());
            values.put(TABLE_PILE.COL_CAMERA_ID.mColName, cameraId);
            values.put(TABLE_PILE.COL_CAMERA_MODE.mColName, cameraMode);
            values.put(TABLE_PILE.COL_FROM_MODE.mColName, switchModeFrom);
            values.put(TABLE_PILE.COL_TO_MODE.mColName, switchModeTo);
            values.put(TABLE_PILE.COL_FROM_CAM.mColName, switchCamFrom);
            values.put(TABLE_PILE.COL_TO_CAM.mColName, switchCamTo);
            values.put(TABLE_PILE.COL_DESCRIPTION.mColName, detailInfo);
            values.put(TABLE_PILE.COL_JPG_NAME.mColName, imageUiqueId);

            // Stored as three states: empty text gives -1, "false" gives 0, and any other text,
            // such as "no", gives 1.
            if (TextUtils.isEmpty(microModeEnable)) {
                values.put(TABLE_PILE.COL_MICRO_MODE.mColName, -1);
            } else {
                values.put(TABLE_PILE.COL_MICRO_MODE.mColName,
                        ("false".equals(microModeEnable)) ? 0 : 1);
            }
            DBManager.getInstance().insert(TABLE_PILE.getTableName(), values, null);
            addStatistics("DataUpdate");
        }

        return false;
    }

    /**
     * Restarts the fixed 1500 ms countdown; removing first keeps at most one pending snapshot
     * expiry.
     */
    private void triggerSnapShotExpiredTimer() {
        IntentAwareThread.getHandler().removeCallbacks(SnapshotExpiredRunable);
        IntentAwareThread.getHandler().postDelayed(SnapshotExpiredRunable, 1500L);
    }

    private boolean isCameraUsing(){
        return mUsingCameraIDs.size() > 0 ;
    }

    private void addUsingCameraId(int cameraid){
        // The contains check keeps the list free of duplicates, so opening the same id twice
        // records it once.
        if(!mUsingCameraIDs.contains(cameraid)){
            mUsingCameraIDs.add(cameraid);
            CamLog.d(TAG, cameraid + " added to the using cameraids.");
        }else{
            CamLog.d(TAG, cameraid + " already exists in the using cameraids.");
        }
    }
    private void rmUsingCameraId(int cameraid){
        if(mUsingCameraIDs.contains(cameraid)){
            // The Integer cast selects remove(Object), so id 0 removes the value 0 rather than the
            // element at index 0.
            mUsingCameraIDs.remove((Integer)cameraid);
            CamLog.d(TAG, cameraid + " removed from the using cameraids.");
        }else{
            CamLog.d(TAG, cameraid + " not found in the using cameraids.");
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        mCameraId:" + mCameraId + " mMode:" + mMode + " camera using:" + mIsCameraUsing + " currentPkg:" + mCameraUsingPkgName);
        pw.println("        mRecordState:" + mRecordState.get());
        pw.println("        mCaptureResultCnt:" + mCaptureResultCnt);
        pw.println("        mCaptureAdjustCnt:" + mCaptureAdjustCnt + " mCaptureRequestCnt:" + mCaptureRequestCnt);
        pw.println("        mAppUIVideoFps:" + mAppUIVideoFps.get());
        pw.println("        videoResolution:" + mAppVideoUIResolution);
        // Open camera ids are printed on one line, each preceded by two spaces, and the line ends
        // with a semicolon.
        pw.print("in using cameras:");
        for(int i = 0; i< mUsingCameraIDs.size(); i++){
            pw.print("  " + String.valueOf(mUsingCameraIDs.get(i)));
        }
        pw.println(";");

        // Traverse the HashMap
        for (Map.Entry<Integer, ArrayList<Integer>> entry : mRoleIDMap.entrySet()) {
            Integer key = entry.getKey(); // Camera ID
            ArrayList<Integer> valueList = entry.getValue(); // Role IDs

            // Prints one line per camera with its role ids comma-separated inside brackets, in
            // HashMap iteration order.
            pw.print("camera id: " + key + " -> role ids: [");
            for (int i = 0; i < valueList.size(); i++) {
                pw.print(valueList.get(i));
                if (i < valueList.size() - 1) {
                    pw.print(", ");
                }
            }
            pw.println("]");
        }
    }
}
