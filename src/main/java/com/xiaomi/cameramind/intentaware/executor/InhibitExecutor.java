/*
 * Limits the CPU share of listed processes by moving them into cgroup directories under
 * /dev/cpuctl/camera-inhibit. finish reads an action's colon-separated "group" and "cpushare"
 * lists and looks up each group's process list through PolicyEngine. It resolves pids through
 * InfoCollector and writes each pid and share into limit_group<index>. A cpushare of "__DEFAULT__"
 * moves every pid in limit groups 0 to 2 back to the parent group. onMessageEvent separately turns
 * three eBPF process listeners on or off from "procStateSetting" switch events.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Config;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class InhibitExecutor extends BaseExecutor {
    private static final String TAG = "InhibitExecutor";
    /**
     * Last Action object applied, compared by reference in finish and also printed by dump.
     */
    private Action mLastAction;
    private Action mAction;
    /**
     * Pid most recently passed to applyCpuset; it is only read by dump.
     */
    private int mLastPid;
    /**
     * Value of InfoCollector's pid-change counter at the last apply. A different value reapplies
     * the same action.
     */
    private int mLastProcPidChanges;
    private String mLastPath;
    /**
     * These three flags record which eBPF listeners are registered, so each register or unregister
     * call happens only when the requested state changes.
     */
    private boolean mProcCreateEnable = false;
    private boolean mProcExitEnable = false;
    private boolean mProcCgroupEnable = false;

    @Override
    public void onEndParsed() {

    }

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return true;
    }

    @Override
    public void finish() {
        CamLog.d(TAG, "exec inhibit finish");
        // Compared by reference, so the same Action object is applied again only after a listed
        // process's pid has changed. mLastAction is updated before validation, so an action that
        // fails a check is not retried until a different object arrives or a pid changes. Every
        // early return leaves mAction set.
        int procPidChanges = InfoCollector.getInstance().getProcPidChanges();
        if (mLastAction != mAction || mLastProcPidChanges != procPidChanges) {
            CamLog.d(TAG, "exec inhibit action:" + mAction);
            mLastAction = mAction;
            mLastProcPidChanges = procPidChanges;
            if (mLastAction != null) {
                Attr cpushareAttr = mAction.getAttrByName("cpushare");
                if (cpushareAttr != null) {
                    // "__DEFAULT__" undoes the limits instead of applying new shares, and the
                    // group attribute is not read.
                    if ("__DEFAULT__".equals(cpushareAttr.getValue())) {
                        CamLog.d(TAG, "default cpushare");
                        //默认
                        resetToDefault();
                        return;
                    } else {
                        Attr groupAttr = mAction.getAttrByName("group");
                        if (groupAttr != null) {
                            String groupStr = groupAttr.getValue();
                            if (groupStr != null && !groupStr.isEmpty()) {
                                String cpushareStr = cpushareAttr.getValue();
                                if (cpushareStr != null && !cpushareStr.isEmpty()) {
                                    CamLog.d(TAG, "groupStr:" + groupStr + " cpuShare:" + cpushareStr);
                                    // group and cpushare are parallel lists. For example, group
                                    // "a:b" with cpushare "200:50" puts a's processes in
                                    // limit_group0 with 200 shares and b's in limit_group1 with
                                    // 50. Each entry is trimmed.
                                    String[] inhibitGroupNames = groupStr.split(":");
                                    String[] inhibitCpushares = cpushareStr.split(":");
                                    if (inhibitGroupNames.length == inhibitCpushares.length) {

                                        CamLog.d(TAG, "inhibitGroupNames.length:" + inhibitGroupNames.length);

                                        for (int i = 0; i < inhibitGroupNames.length; i++) {
                                            String groupName = inhibitGroupNames[i].trim();
                                            String cpushare = inhibitCpushares[i].trim();
                                            // A non-numeric share throws NumberFormatException out
                                            // of finish.
                                            int cpushareInt = Integer.parseInt(cpushare);

                                            Config proclistConfig =  PolicyEngine.getInstance().getConfig(groupName);
                                            ArrayList<Item> procs = proclistConfig.getItems();
                                            for (int j = 0; j < procs.size(); j++) {
                                                Item item = procs.get(j);
                                                int pid = InfoCollector.getInstance().getProcPid(item.getItemName());
                                                CamLog.d(TAG,"  prepare apply Cpuctl, group idx:" + i + " " + item.getItemName() + " pid:" + pid + " cpushare:" + cpushareInt);
                                                // A pid of -1 means the process was not found, so it
                                                // is skipped.
                                                if(pid != -1) {
                                                    // The list index, not the group name, selects the
                                                    // limit_group directory.
                                                    applyCpuset(i, pid, cpushareInt);
                                                }
                                            }
                                        }
                                    } else {
                                        CamLog.d(TAG,
                                                "groupnames & cpushre length not match." + inhibitGroupNames.length + " - " + inhibitCpushares.length);
                                        return;
                                    }
                                } else {
                                    CamLog.d(TAG, "inhibit cpushre is null or empty");
                                    return;
                                }
                            } else {
                                CamLog.d(TAG, "inhibit group names is null or empty");
                                return;
                            }
                        } else {
                            CamLog.d(TAG, "not found value ");
                            return;
                        }
                    }
                } else {
                    CamLog.d(TAG, "not found cpushare ");
                    return;
                }
            } else {
                CamLog.w(TAG, " action was null.");
                return;
            }
        }
        mAction = null;
    }

    /**
     * Writes the pid into the group's cgroup.procs, which moves the process, then writes the share
     * into cpu.shares, so the share is rewritten once per process of the group. Any exception is
     * printed and ignored, and mLastPid is updated either way.
     */
    private void applyCpuset(int cpuGroupIdx, int pid, int cpushare) {


        CamLog.d(TAG, "applyCpuset cpuGroup:" + cpuGroupIdx + " pid:" + pid + " cpushare:" + cpushare);
        try {
            String cgroupPath = "/dev/cpuctl/camera-inhibit/limit_group" + cpuGroupIdx + "/cgroup.procs";
            FileUtil.writeLineToFile(cgroupPath, "" + pid);
            String cpusharePath = "/dev/cpuctl/camera-inhibit/limit_group" + cpuGroupIdx + "/cpu.shares";
            FileUtil.writeLineToFile(cpusharePath, "" + cpushare);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLastPid = pid;
    }

    private void resetToDefault() {
        CamLog.d(TAG, "resetToDefault");
        // Only limit groups 0 to 2 are emptied.
        resetToDefault("/dev/cpuctl/camera-inhibit/limit_group0/cgroup.procs");
        resetToDefault("/dev/cpuctl/camera-inhibit/limit_group1/cgroup.procs");
        resetToDefault("/dev/cpuctl/camera-inhibit/limit_group2/cgroup.procs");
    }

    private void resetToDefault(String path) {
        ArrayList<Integer> pids = readPids(path);
        for (int pid : pids) {
            try {
                // Writing a pid to the parent cgroup.procs moves that process out of the limit
                // group. Each pid is written in its own call, so a failure skips only that pid.
                Files.write(Paths.get("/dev/cpuctl/camera-inhibit/cgroup.procs"), String.valueOf(pid).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the pids in a cgroup.procs file, one per line. Empty lines are skipped, unparseable
     * lines are printed and skipped, and an unreadable file yields an empty list.
     */
    private ArrayList<Integer> readPids(String path) {
        ArrayList<Integer> pids = new ArrayList<>();
        try {
            String content = new String(Files.readAllBytes(Paths.get(path)));
            String[] lines = content.split("\\n");
            for (String line : lines) {
                if (!line.isEmpty()) {
                    try {
                        pids.add(Integer.parseInt(line));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pids;
    }

    @Subscribe(
            threadMode = ThreadMode.BACKGROUND_ORDER
    )
    public boolean onMessageEvent(EventMessage message) {
        // Only switch events named "procStateSetting" are handled, and the return value tells
        // whether this one was.
        if (message != null && message.what == EventWhat.WHAT_FUNCTION_SWITCH_CHANGE && "procStateSetting".equals(message.name)) {
            // A missing key reads as 0, so it unregisters an active listener. Values other than 0
            // and 1 leave the listener's state unchanged.
            int shouldMonitorProcCreate = message.getInt("procCreate", 0);
            int shouldMonitorProcExit = message.getInt("procExit", 0);
            int shouldMonitorProcCgroup = message.getInt("procCgroup", 0);
            if (!mProcCreateEnable && (shouldMonitorProcCreate == 1)) {
                TextFileNativeUtils.registerEbpf(Constants.EBPF_LISTENER_PROC_CREATE);
                mProcCreateEnable = true;
            } else if (mProcCreateEnable && (shouldMonitorProcCreate == 0)) {
                TextFileNativeUtils.unRegisterEbpf(Constants.EBPF_LISTENER_PROC_CREATE);
                mProcCreateEnable = false;
            }
            if (!mProcExitEnable && (shouldMonitorProcExit == 1)) {
                TextFileNativeUtils.registerEbpf(Constants.EBPF_LISTENER_PROC_EXIT);
                mProcExitEnable = true;
            } else if (mProcExitEnable && (shouldMonitorProcExit == 0)) {
                TextFileNativeUtils.unRegisterEbpf(Constants.EBPF_LISTENER_PROC_EXIT);
                mProcExitEnable = false;
            }
            if (!mProcCgroupEnable && (shouldMonitorProcCgroup == 1)) {
                TextFileNativeUtils.registerEbpf(Constants.EBPF_LISTENER_PROC_CGROUP_CHANGE);
                mProcCgroupEnable = true;
            } else if (mProcCgroupEnable && (shouldMonitorProcCgroup == 0)) {
                TextFileNativeUtils.unRegisterEbpf(Constants.EBPF_LISTENER_PROC_CGROUP_CHANGE);
                mProcCgroupEnable = false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("    mLastAction : " + mLastAction);
        pw.println("    lastPid : " + mLastPid + "   " + mLastPath);
    }
}
