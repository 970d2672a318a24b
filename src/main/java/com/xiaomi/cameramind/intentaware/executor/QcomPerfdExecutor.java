/*
 * Gathers the actions of one round and holds them as a single perf lock through QcomPerfUtil.
 * doAction only queues. finish turns each action into opcode/value pairs via GeneralAction, then
 * calls acquire and clears the queue. Along the way, GPU frequency actions become an index into
 * the kgsl frequency table, and schedUpMigrate and schedDownMigrate are merged into one packed
 * value. acquire keeps, replaces or releases the held handle depending on whether the new list
 * equals mPerfValues. acquire and release both lock on mQcomPerfUtil.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.QcomPerfUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class QcomPerfdExecutor extends BaseExecutor {
    private static final String TAG = "QcomPerfdExecutor";

    private QcomPerfUtil mQcomPerfUtil = new QcomPerfUtil();
    /**
     * -1 means no lock is held; mPerfValues is set only together with a successful handle.
     */
    private int mPerfHandle = -1;
    private int[] mPerfValues;
    /**
     * Filled by doAction, consumed and cleared by finish.
     */
    private ArrayList<Action> mActions = new ArrayList<>();

    @Override
    public boolean doAction(Action action) {
        mActions.add(action);
        // The queued action takes effect only when finish runs.
        return false;
    }

    /**
     * Appends the flat pairs from build; an empty result adds and logs nothing.
     */
    private void addPerfValue(GeneralAction generalAction, ArrayList<Integer> perfValues) {
        int[] values = generalAction.build();
        if (values != null && values.length > 0) {
            CamLog.i(TAG, generalAction.mAction.getActionName() + " : " + arrayToString(values));
            for (int v : values) {
                perfValues.add(v);
            }
        }
    }

    private static String arrayToString(int[] values) {
        if (values == null || values.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // Reads the array as opcode/value pairs, e.g. {16, 3, 32, 1} prints "[0x10:3, 0x20:1]"; a
        // trailing odd element is not printed.
        for (int i = 0, len = values.length / 2; i < len; i++) {
            if (builder.length() > 0) {
                builder.append(", ");
            } else {
                builder.append("[");
            }
            int opCode = values[i * 2];
            int value = values[i * 2 + 1];
            builder.append("0x").append(Integer.toHexString(opCode)).append(":").append(value);
        }
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void finish() {
        CamLog.d(TAG, "finish");
        ArrayList<Integer> perfValues = new ArrayList<>();

        Action upMigrate = null;
        Action downMigrate = null;
        for (Action action : mActions) {
            // parse all actions
            if ("gpuMaxFreq".equals(action.getActionName())) {
                // The frequency is replaced by its level in the GPU table; a negative level drops
                // the action.
                int freq = AttrValueUtil.parseInt(action.getActionValue());
                int powerLevel = GpuFreqUtil.getPowerLevel(freq);
                if (powerLevel >= 0) {
                    GeneralAction generalAction = new GeneralAction(action);
                    // The level overrides the action's own value, so build pairs the first opcode
                    // of this action with it.
                    int[] values = new int[]{powerLevel};
                    addPerfValue(generalAction.setOpValues(values), perfValues);
                }
            } else if ("gpuMinFreq".equals(action.getActionName())) {
                int freq = AttrValueUtil.parseInt(action.getActionValue());
                int powerLevel = GpuFreqUtil.getPowerLevel(freq);
                if (powerLevel >= 0) {
                    GeneralAction generalAction = new GeneralAction(action);
                    int[] values = new int[]{powerLevel};
                    addPerfValue(generalAction.setOpValues(values), perfValues);
                }
            } else if ("schedUpMigrate".equals(action.getActionName())) {
                // Only the last schedUpMigrate of the round is kept; it is merged below rather
                // than added here.
                upMigrate = action;
            } else if ("schedDownMigrate".equals(action.getActionName())) {
                downMigrate = action;
            }  else {
                addPerfValue(new GeneralAction(action), perfValues);
            }
        }

        // combine up/down migrate values
        int[] upDownMigrateValue = null;
        if (upMigrate != null || downMigrate != null) {
            if (upMigrate != null && downMigrate == null) {
                // Up only: each positive value moves into the upper 16 bits with zero below, e.g.
                // 95 becomes 95 << 16 = 6225920. Non-positive values pass unchanged, and build
                // later drops negative ones.
                int[] values = AttrValueUtil.getArray(upMigrate.getActionValue());
                if (values != null && values.length > 0) {
                    upDownMigrateValue = new int[values.length];
                    for (int i = 0; i < values.length; i++) {
                        // 高16bit为上升，低16bit为下降
                        upDownMigrateValue[i] = values[i] > 0 ? (values[i] << 16) : values[i];
                    }
                }
            } else if (upMigrate == null && downMigrate != null){
                // Down only: the values go in unchanged and so occupy the low bits.
                upDownMigrateValue = AttrValueUtil.getArray(downMigrate.getActionValue());
            } else if (upMigrate != null && downMigrate != null){
                int[] upMigrateValue = AttrValueUtil.getArray(upMigrate.getActionValue());
                int[] downMigrateValue = AttrValueUtil.getArray(downMigrate.getActionValue());
                // The two lists must be non-empty and equal in length; otherwise no migrate pair
                // is added.
                if (upMigrateValue != null && downMigrateValue != null && upMigrateValue.length > 0 && upMigrateValue.length == downMigrateValue.length) {
                    upDownMigrateValue = new int[upMigrateValue.length];
                    // e.g. up 95 and down 85 give (95 << 16) | 85 = 6226005; a non-positive up
                    // value leaves just the down value.
                    for (int i = 0; i < upMigrateValue.length; i++) {
                        // 高16bit为上升，低16bit为下降
                        upDownMigrateValue[i] = (upMigrateValue[i] > 0) ? (upMigrateValue[i] << 16 | downMigrateValue[i]) : downMigrateValue[i];
                    }
                }
            }
        }

        // add migrate values to list
        if (upDownMigrateValue != null && upDownMigrateValue.length > 0) {
            // Opcodes come from the up action's name when present, otherwise from the down action.
            Action action = (upMigrate != null) ? upMigrate : downMigrate;
            addPerfValue(new GeneralAction(action).setOpValues(upDownMigrateValue), perfValues);
        }

        // acquire
        int[] values = perfValues.stream().mapToInt(k -> k).toArray();
        // An empty array makes acquire release any held lock.
        acquire(values);
        // Clearing readies the queue for the next round.
        mActions.clear();
    }

    private void release() {
        synchronized (mQcomPerfUtil) {
            if (mPerfHandle >= 0) {
                int ret = mQcomPerfUtil.perfLockReleaseHandler(mPerfHandle);
                CamLog.i(TAG, "release " + mPerfHandle + ", ret : " + ret);
                // The handle is reset whatever ret reports.
                mPerfHandle = -1;
            }
        }
    }

    /**
     * Empty input releases. With nothing held, acquires. Equal input keeps the current handle.
     * Different input releases first, then acquires; if that fails, nothing is held. release
     * re-enters the same monitor, which Java locks allow.
     */
    private void acquire(int[] values) {
        // serialize perf lock acquire/release
        synchronized (mQcomPerfUtil) {
            if (values == null || values.length == 0) {
                release();
                mPerfValues = null;
            } else if (mPerfValues == null) {
                mPerfHandle = mQcomPerfUtil.perfLockAcquire(values);
                if (mPerfHandle >= 0) {
                    mPerfValues = values;
                    CamLog.i(TAG, mPerfHandle + ":" + arrayToString(values) + " acquire success.");
                } else {
                    CamLog.w(TAG, arrayToString(values) + " acquire failed.");
                }
            } else if (Arrays.equals(values, mPerfValues)) {
                CamLog.i(TAG, "perfValue same data " + arrayToString(values));
            } else {
                release();
                mPerfValues = null;
                mPerfHandle = mQcomPerfUtil.perfLockAcquire(values);
                if (mPerfHandle >= 0) {
                    mPerfValues = values;
                    CamLog.i(TAG, mPerfHandle + ":" + arrayToString(values) + " acquire success.");
                } else {
                    CamLog.w(TAG, arrayToString(values) + " acquire failed.");
                }
            }
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("    perf handle : " + mPerfHandle +
                ", value : " + arrayToString(mPerfValues));
    }

    private static class GpuFreqUtil {
        private final static String GPU_PATH = "/sys/class/kgsl/kgsl-3d0/freq_table_mhz";
        private static int[] GPU_FREQS;

        private static void init() {
            String line = FileUtil.readLineFromFile(GPU_PATH);
            if(TextUtils.isEmpty(line)) return;
            GPU_FREQS = AttrValueUtil.getArray(line, " ");
        }

        /**
         * Returns the index of the first table entry not above freq, or the last index when freq
         * is below all. e.g. for table "900 700 500", 800 gives 1, 900 gives 0 and 300 gives 2; a
         * negative freq gives -1.
         */
        public static int getPowerLevel(int freq) {
            if (freq < 0) {
                return -1;
            }
            // The table is loaded lazily, and loading is retried on each call while the file
            // yields nothing.
            if (GPU_FREQS == null || GPU_FREQS.length == 0){
                init();
            }
            if (GPU_FREQS == null || GPU_FREQS.length == 0) {
                return -1;
            }
            int len = GPU_FREQS.length;
            int ret = len - 1;
            for (int i = 0; i < GPU_FREQS.length; i++) {
                if (freq >= GPU_FREQS[i]) {
                    ret = i;
                    break;
                }
            }
            CamLog.d(TAG, "gpuFreq " + freq + " -> " + ret);
            return ret;
        }
    }

    private static class GeneralAction {
        private final Action mAction;
        private int[] mOpValues;

        public GeneralAction setOpValues(int[] opValues) {
            mOpValues = opValues;
            return this;
        }

        GeneralAction(Action action) {
            mAction = action;
        }

        private int[] getOpCodes() {
            // Opcodes are looked up in PolicyEngine by the action's name.
            return PolicyEngine.getInstance().getOpcode(mAction.getActionName());
        }

        private int[] getOpValues() {
            // Values given through setOpValues take precedence over the action's own value.
            if (mOpValues != null && mOpValues.length > 0) {
                return mOpValues;
            }
            return AttrValueUtil.getArray(mAction.getActionValue());
        }

        public int[] build() {
            int[] opcodes = getOpCodes();
            int[] values = getOpValues();
            if (opcodes == null || values == null || values.length == 0) {
                return AttrValueUtil.EMPTY;
            }
            // 防止下面数组越界
            if (opcodes.length < values.length) {
                return AttrValueUtil.EMPTY;
            }
            ArrayList<Integer> results = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // Negative values drop their pair, e.g. opcodes {A, B, C} with values {5, -1, 7}
                // give {A, 5, C, 7}.
                if (values[i] >= 0) {
                    results.add(opcodes[i]);
                    results.add(values[i]);
                }
            }
            return results.stream().mapToInt(k -> k).toArray();
        }
    }

}
