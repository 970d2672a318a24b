/*
 * Starts a time-limited trace by broadcasting a start command to the traceur package, then
 * schedules a stop broadcast on the intent-aware handler once the requested duration has passed.
 * Duration, interval, config path, file name, file count and retention come from action
 * attributes, with defaults when absent. A start is refused while the current time is before
 * mIntervalTime. After each start, mIntervalTime is set to the trace end plus the interval and
 * persisted.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.content.Intent;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.SpUtil;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.utils.TextUtils;

public class CaptureTraceExecutor extends BaseExecutor {

    public final String TAG = "CaptureTraceExecutor";

    private static final String ACTION_CAM = "com.android.traceur.CameraMindReceiver";
    private static final String TRACEUR_PACKAGE = "com.android.traceur";

    private static final String INTENT_TRACE_OPTCODE = "trace_optcode";
    private static final String INTENT_TRACE_CFGPATH = "trace_cfgpath";
    private static final String INTENT_TRACE_NAME = "trace_name";
    private static final String INTENT_TRACE_DEBUG = "trace_debug";
    private static final String INTENT_TRACE_MAX_NUM = "trace_file_max_num";
    private static final String INTENT_TRACE_RET_T = "trace_file_retention_time";
    private static final int OPTCODE_START_TRACE = 4;
    private static final int OPTCODE_STOP_TRACE = 2;
    private static final String KEY_CAPTURE_TRACE_INTERVAL_TIME = "key_capture_trace_interval_time";
    /**
     * Defaults in milliseconds: a 5000 trace and a 180000 gap before another trace may start.
     */
    private final long DURATION_DEFAULT_VALUE = 5000;//5s
    private final long INTERVAL_DEFAULT_VALUE = 180000;//3min
    /**
     * Earliest Utils.now() value at which a new trace may start. The constructor loads it from
     * preferences, with 0 when absent, so the first trace can start at once.
     */
    private long mIntervalTime = -1;

    public CaptureTraceExecutor() {
        mIntervalTime = SpUtil.get(KEY_CAPTURE_TRACE_INTERVAL_TIME, 0L);
    }

    @Override
    public boolean doAction(Action action) {

        final String DEFAULT_TRACE_F_NAME = "cameramind";
        final String DEFAULT_TRACE_CFGPATH = "/system_ext/etc/cammind_perfetto.cfg";
        // Defaults passed to traceur: a retention value of 43200000 and at most 3 trace files.
        final long DEFAULT_TRACE_FILE_RETENTION_TIME = 43200000;
        final int DEFAULT_TRACE_FILE_MAX_NUM = 3;


        Attr attr_t_dura       = action.getAttrByName("duration");
        Attr attr_tcfg_path    = action.getAttrByName("cfgpath");
        Attr attr_t_interval   = action.getAttrByName("interval");
        Attr attr_tfile_name   = action.getAttrByName("filename");
        Attr attr_tfile_mnum   = action.getAttrByName("filemnum");
        Attr attr_tfile_rtime  = action.getAttrByName("filertime");

        String  tcfg_path   = DEFAULT_TRACE_CFGPATH;
        String  tfile_name  = DEFAULT_TRACE_F_NAME;
        long tfile_rtime = DEFAULT_TRACE_FILE_RETENTION_TIME;
        long interval    = INTERVAL_DEFAULT_VALUE;
        long duration    = DURATION_DEFAULT_VALUE;
        int tfile_mnum   = DEFAULT_TRACE_FILE_MAX_NUM;

        if (null != attr_tcfg_path) {
            tcfg_path = attr_tcfg_path.getValue();
        }
        if (null != attr_tfile_name) {
            tfile_name = attr_tfile_name.getValue();
        }
        // A numeric attribute is used only when it is all digits; otherwise the default stays.
        // parseLong also receives the default as its fallback.
        if (null != attr_t_dura) {
            if (TextUtils.isDigitsOnly(attr_t_dura.getValue())){
                duration = AttrValueUtil.parseLong(attr_t_dura.getValue() , DURATION_DEFAULT_VALUE);
            }
        }
        if (null != attr_t_interval) {
            if (TextUtils.isDigitsOnly(attr_t_interval.getValue())) {
                interval = AttrValueUtil.parseLong(attr_t_interval.getValue() , INTERVAL_DEFAULT_VALUE);
            }
        }
        if (null != attr_tfile_mnum) {
            if (TextUtils.isDigitsOnly(attr_tfile_mnum.getValue())) {
                // Integer.valueOf throws NumberFormatException for an all-digit value above
                // Integer.MAX_VALUE.
                tfile_mnum = Integer.valueOf(attr_tfile_mnum.getValue());
            }
        }
        if (null != attr_tfile_rtime) {
            if (TextUtils.isDigitsOnly(attr_tfile_rtime.getValue())) {
                tfile_rtime = AttrValueUtil.parseLong(attr_tfile_rtime.getValue());
            }
        }

        CamLog.i(TAG, "tfile_name:"+tfile_name+
             " tcfg_path:"+tcfg_path+
             " tfile_rtime:"+tfile_rtime+
             " interval:"+interval+
             " duration:"+duration+
             " tfile_mnum:"+tfile_mnum);

        // A trace longer than the gap is rejected. For example, duration 200000 with the default
        // interval 180000 returns without tracing.
        if (duration > interval) {
            CamLog.w(TAG, "Duration time cannot be greater than Interval time!");
            return false;
        }
        long now = Utils.now();
        // Still inside the cooldown from the previous trace, so nothing is sent.
        if (now < mIntervalTime) {
            return false;
        }
        Intent brocast_intent = new Intent(ACTION_CAM);
        brocast_intent.putExtra(INTENT_TRACE_NAME, tfile_name);
        // The debug extra is true only when the app log level is DEBUG.
        brocast_intent.putExtra(INTENT_TRACE_DEBUG, CamLog.getLogLevel() == CamLog.DEBUG);
        brocast_intent.putExtra(INTENT_TRACE_OPTCODE, OPTCODE_START_TRACE);
        brocast_intent.putExtra(INTENT_TRACE_CFGPATH, tcfg_path);
        brocast_intent.putExtra(INTENT_TRACE_MAX_NUM, tfile_mnum);
        brocast_intent.putExtra(INTENT_TRACE_RET_T, tfile_rtime);
        brocast_intent.setPackage(TRACEUR_PACKAGE);
        CameraMindApplication.getContext().sendBroadcast(brocast_intent);

        CamLog.i(TAG, "start trigger perfetto start trace_f_name:"+tfile_name);

        // The stop broadcast carries only the stop opcode and the debug flag, and it fires
        // duration ms later on the handler thread.
        IntentAwareThread.getHandler().postDelayed(() -> {
            Intent intent = new Intent(ACTION_CAM);
            intent.putExtra(INTENT_TRACE_DEBUG, CamLog.getLogLevel() == CamLog.DEBUG);
            intent.putExtra(INTENT_TRACE_OPTCODE, OPTCODE_STOP_TRACE);
            intent.setPackage(TRACEUR_PACKAGE);
            CameraMindApplication.getContext().sendBroadcast(intent);
            CamLog.i(TAG, "start trigger perfetto stop.");
        }, duration);
        // Example: now 1000, duration 5000 and interval 180000 give 186000, so the next trace may
        // start 180000 after this one ends. The value is saved to preferences.
        mIntervalTime = now + duration + interval;
        SpUtil.put(KEY_CAPTURE_TRACE_INTERVAL_TIME, mIntervalTime, true);
        return false;
    }

}
