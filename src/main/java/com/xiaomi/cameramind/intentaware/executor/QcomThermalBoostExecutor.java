/*
 * Writes thermal boost commands to a file named in the "thermalboost" config. onEndParsed reads
 * the cluster count and the boost file path, then appends the last entry of each cluster's
 * frequency list file to mMaxFreqs; mEnabled is set only after every cluster has been read.
 * doAction writes "boost:1 time:<value> <maxFreqs>". For a numeric time it also starts a
 * FileObserver that rewrites the command with the remaining time when the file is rewritten with
 * other content, and posts this object to stop watching once that time has elapsed.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.FileObserver;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Item;

import java.io.PrintWriter;

public class QcomThermalBoostExecutor extends BaseExecutor implements Runnable{
    public static final String TAG = "QcomThermalBoostExecutor";
    private boolean mEnabled = false;
    private String mMaxFreqs = "";
    private String mThermalBoostPath;

    private ThermalboostFileMonitor mThermalboostFileMonitor = null;

    /**
     * updateCmd and onEvent are synchronized on this object because doAction and the observer's
     * event thread both touch its fields.
     */
    private static class ThermalboostFileMonitor extends FileObserver {
        public static final String TAG = "ThermalboostFileMonitor";

        private long mStartTime = 0;
        private int mInterval = 0;
        /**
         * Prevents startWatching or stopWatching from being called twice in a row.
         */
        private boolean mWatching = false;
        private String mMaxFreqs;
        private String mThermalBoostPath;

        public ThermalboostFileMonitor(String path) {
            super(path);
            mThermalBoostPath = path;
        }

        public synchronized void updateCmd(int interval, long startTime, String maxFreqs) {
            mStartTime = startTime;
            mInterval = interval;
            mMaxFreqs = maxFreqs;
        }

        public synchronized void start() {
            if (mWatching) {
                return;
            }
            mWatching = true;
            startWatching();
        }

        public synchronized void stop() {
            if (!mWatching) {
                return;
            }
            mWatching = false;
            stopWatching();
        }

        @Override
        public synchronized void onEvent(int event, String path) {
            if (event == FileObserver.CLOSE_WRITE) {
                CamLog.d(TAG, " FileContent:" + FileUtil.readFileContent(mThermalBoostPath));
                // Remaining time, e.g. interval 5000, start 1000 and an event at 3000 give
                // "time:3000".
                String cmd = "boost:1 time:" + (mInterval - (Utils.now() - mStartTime)) + " " + mMaxFreqs;
                // Content that already ends with the max frequencies is left alone, so the
                // observer's own write, which ends with them, does not trigger another rewrite.
                if (FileUtil.readFileContent(mThermalBoostPath).trim().endsWith(mMaxFreqs.trim())){
                    CamLog.d(TAG, "file content equals cmd.");
                } else {
                    CamLog.d(TAG, " writeCmd:" + cmd + " to " + mThermalBoostPath);
                    FileUtil.writeLineToFile(mThermalBoostPath, cmd);
                    PolicyEngine.getInstance().adjust("THERMALBOOST");
                }
            }
        }
    }

    @Override
    public void onEndParsed() {
        try {
            Item clusterNumItem = PolicyEngine.getInstance().getConfigItem("thermalboost", "cluster_num");
            if (clusterNumItem == null) {
                CamLog.e(TAG, "Error, thermal boost config not found");
                return;
            }
            // A non-numeric count throws and is caught below, leaving mEnabled unchanged.
            int clusterNum = Integer.parseInt(clusterNumItem.getItemValue().trim());

            Item thermalBoostPathItem = PolicyEngine.getInstance().getConfigItem("thermalboost", "thermalboost_path");
            if (thermalBoostPathItem == null) {
                CamLog.e(TAG, "Error, thermal boost config not found");
                return;
            }
            mThermalBoostPath = thermalBoostPathItem.getItemValue();
            // Stops the previous observer so that re-parsing does not leave an old one watching.
            if (mThermalboostFileMonitor != null) {
                mThermalboostFileMonitor.stop();
            }
            mThermalboostFileMonitor = new ThermalboostFileMonitor(mThermalBoostPath);
            CamLog.d(TAG, "clusterNum:" +clusterNum + " mThermalBoostPath:" +mThermalBoostPath);

            // Reset so that repeated parsing does not append the frequencies twice.
            mMaxFreqs = "";
            // 获取各cluster最大频率
            for(int i = 0; i< clusterNum; i++) {
                String tmpKey = "cluster" + i + "_avaliable_freq_list";
                Item tmpItem = PolicyEngine.getInstance().getConfigItem("thermalboost", tmpKey);

                if (tmpItem == null) {
                    CamLog.e(TAG, "Error, thermal boost config not found." +tmpKey);
                    return;
                }

                String cluster_freq_list_path = tmpItem.getItemValue();
                // 从文件里读cluster频率列表
                String freqs = FileUtil.readFileContent(cluster_freq_list_path).trim().replace("\n", "");
                CamLog.d(TAG, " freqListPath:"+cluster_freq_list_path + " freqs:" + freqs);
                if (freqs == null) {
                    CamLog.e(TAG, "Error, thermal boost read freq list error." +cluster_freq_list_path+":"+freqs);
                    return;
                } else {
                    String[] splitFreqs = freqs.split(" ");
                    if (splitFreqs == null || splitFreqs.length <= 0) {
                        CamLog.e(TAG, "Error, thermal boost freq list size error." +splitFreqs.length +":"+freqs);
                        return;
                    }
                    CamLog.d(TAG, "splitFreqs.len:" + splitFreqs.length + " last:" +splitFreqs[splitFreqs.length-1]);
                    String clusterKey = tmpItem.getAttrByName("cluster").getValue();
                    // e.g. cluster attribute X with list "300 600 1800" appends " X:1800 "; the
                    // spaces around each part give double spaces between clusters.
                    mMaxFreqs += " " + clusterKey + ":" + splitFreqs[splitFreqs.length-1] + " ";
                }
            }

            CamLog.d(TAG, "cluster max freqs:" + mMaxFreqs);
            // Only reached when every cluster was read; any early return leaves mEnabled as it
            // was.
            mEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean doAction(Action action) {
        if (!mEnabled) {
            return false;
        }

        String timeStr = action.getActionValue();
        // e.g. value "5000" writes "boost:1 time:5000" followed by mMaxFreqs.
        String cmd = "boost:1" + " time:" + timeStr + " " + mMaxFreqs;
        CamLog.d(TAG, "do " + action.getActionName() + " " + action.getActionValue());

        CamLog.d(TAG, "write " + mThermalBoostPath + " : " + cmd);
        FileUtil.writeLineToFile(mThermalBoostPath, cmd);

        // Only an all-digit time starts watching; any other value is written but not watched.
        if(timeStr.matches("\\d+")) {
            CamLog.d(TAG, "start Watching for " + timeStr + "ms");

            mThermalboostFileMonitor.updateCmd(Integer.parseInt(timeStr), Utils.now(), mMaxFreqs);
            mThermalboostFileMonitor.start();

            // Removing the pending stop first means a new boost restarts the timeout from now.
            IntentAwareThread.getHandler().removeCallbacks(this);
            IntentAwareThread.getHandler().postDelayed(this, Integer.parseInt(timeStr));

        }
        return false;
    }

    @Override
    public void run() {
        // Runs on the IntentAwareThread handler once the boost time has elapsed.
        CamLog.d(TAG, "Time out stop Watching.");
        if(mThermalboostFileMonitor != null) {
            mThermalboostFileMonitor.stop();
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        mEnable:" + mEnabled);
        pw.println("        mMaxFreqs:" + mMaxFreqs);
    }

}
