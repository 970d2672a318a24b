/*
 * Tracks which app and activity are in the foreground and the pids of processes named in the
 * inhibit-list configs, and asks PolicyEngine to re-evaluate when either changes. Input arrives
 * from the event bus as SocketMessage and EventMessage objects handled on a background-ordered
 * thread. Resumed activities are pushed to the head of mFrontApps and leaving ones are removed.
 * Top-app queries skip freeform apps and cache their first hit in mFrontApp; changes to the list
 * or the freeform set clear that cache under mFrontAppLock. Process start and exit messages update
 * mProcPids only for names that refreshProcPids has already loaded from the configs.
 */
package com.xiaomi.cameramind.intentaware;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.TABLE_PILE;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.bean.FreeFormData;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.PublishSocketMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Config;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single shared instance reached through getInstance; the constructor is private.
 */
public final class InfoCollector {
    public static final String TAG = "InfoCollector";

    /**
     * Created on the first getInstance call.
     */
    private static InfoCollector sInfoCollector = null;

    /**
     * Package of the last RESUMED message; it starts empty, so the first resume of any named
     * package counts as an app switch.
     */
    private volatile String mTopPackageName = "";
    private volatile long mLastAppLunchTime = 0;
    /**
     * Wall-clock milliseconds of the most recent RESUMED message.
     */
    private volatile long mLastActivityLunchTime = 0;
    /**
     * Id of the last resumed activity, or -1 when none is resumed; an appGone adjust is only
     * scheduled when the leaving activity carries this id.
     */
    private volatile int mResumedActivityId = -1;

    /**
     * Starts at 0, so the first genSessionId call returns 1.
     */
    private AtomicInteger mSessionId = new AtomicInteger(0);

    /* support arbitrary status organizd with flatten layer */
    private HashMap<String, String> mStatusMap = new HashMap<>();

    /**
     * Apps shown in freeform windows, matched by package name and user id; the top-app queries
     * skip them. Guarded by mFrontAppLock.
     */
    private final List<FreeFormData> mFreeFormDatas = new ArrayList<>();

    /**
     * Newest resumed activity first; entries seeded by updateTopInfo carry id -1. Guarded by
     * mFrontAppLock.
     */
    private final LinkedList<FrontApp> mFrontApps = new LinkedList<>();

    /**
     * Process name to pid, with -1 for a listed process whose pid is unknown or that has exited.
     * refreshProcPids replaces the whole map, and it is the only place that adds keys.
     */
    private HashMap<String, Integer> mProcPids = new HashMap<>();
    private Object mProcPidsLock = new Object();
    /** Counts the pid changes of listed processes, so that InhibitExecutor applies its action again. */
    private volatile int mProcPidChanges;

    private final Object mFrontAppLock = new Object();
    /**
     * Cached result of the top-app scan; null forces the next query to scan mFrontApps again.
     */
    private FrontApp mFrontApp = null;

    /**
     * One reusable runnable; its name fields are overwritten before each post, so at most one
     * appGone adjust is pending at a time.
     */
    private AppGoneTask mAppGoneAdjust = new AppGoneTask();

    private InfoCollector() {
    }

    public static InfoCollector getInstance() {
        if (null == sInfoCollector) {
            sInfoCollector = new InfoCollector();
        }

        return sInfoCollector;
    }

    public int genSessionId() {
        // Atomic increment, so concurrent callers get distinct ids; after Integer.MAX_VALUE the
        // value wraps to negative.
        int ret = mSessionId.addAndGet(1);
        return ret;
    }

    public void setStatus(String key, String value) {
        mStatusMap.put(key, value);
    }

    public String getStatus(String key) {
        return mStatusMap.get(key);
    }

    public long getLastAppLunchTime() {
        return mLastAppLunchTime;
    }

    public void setFreeFormDatas(List<FreeFormData> freeFormDatas) {
        synchronized (mFrontAppLock) {
            // The freeform set decides which entry counts as top, so the cached answer is dropped
            // before the set is replaced; a null list leaves the set empty.
            mFrontApp = null;
            mFreeFormDatas.clear();
            if (null == freeFormDatas) {
                return;
            }
            mFreeFormDatas.addAll(freeFormDatas);
        }
    }

    public long getLastActivityLunchTime() {
        return mLastActivityLunchTime;
    }


    public void init() {
        // Seeds mFrontApps before registering, so the first activity message already has a top
        // activity to compare against.
        updateTopInfo();

        CameraMindContext.getEventBus().register(this);
        PolicyEngine.getInstance().adjust("init");
    }


    /**
     * Dispatches on the message's what code and returns true when the code is handled. Unknown
     * codes return false, and so does WHAT_ONCLICK_ACTIVITY_LAUNCH, because its branch falls
     * through to the final return.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(final SocketMessage message) {
        if (WhatDefine.WHAT_APP_ACTIVITY_STATE_CHANGE == message.getWhat()) {
            String activityName = message.getData().optString("activity_name", "");
            String packageName = message.getData().optString("package_name", "");
            // A missing id defaults to 0. That id is matched against stored entries when the
            // activity later leaves.
            int id = message.getData().optInt("id", 0);

            // Android user id derived from the uid
            int userId = message.getData().optInt("uid", 1) / 100000;
            // The state is sent as an ActivityState ordinal: 2 maps to RESUMED, and 12 or a
            // negative value is logged and treated as handled without any change.
            final int stateIndex = message.getData().optInt("state");
            final ActivityState[] states = ActivityState.values();
            if (stateIndex < 0 || stateIndex >= states.length) {
                CamLog.w(TAG, "unknown activity state:" + stateIndex);
                return true;
            }
            final ActivityState state = states[stateIndex];
            if (ActivityState.RESUMED == state) {
                CamLog.i(TAG, "New FontApp " + packageName + "/" + activityName + "/" + userId + " " + state);
                // The reason stays "unknow" when both the activity and the package match the
                // previous top. AppSwitch is checked second, so it overrides ActivitySwitch when
                // both apply.
                String deceidReason = "unknow";
                // The comparison uses the top activity before the new entry is inserted; an app
                // switch therefore usually raises both events.
                if (null != getTopAppActivityName() && !getTopAppActivityName().equals(activityName)) {
                    EventManager.getInstance().addEvent(EventManager.EVENT_ACTIVITY_LAUNCH);
                    deceidReason = "ActivitySwitch";
                }

                if (!mTopPackageName.equals(packageName)) {
                    EventManager.getInstance().addEvent(EventManager.EVENT_APP_LAUNCH);
                    deceidReason = "AppSwitch";
                }

                final FrontApp frontApp =
                        new FrontApp(id, activityName, packageName, userId);
                // The insert and the cache reset happen under one lock, so a concurrent query
                // cannot return the stale cached top.
                synchronized (mFrontAppLock) {
                    mFrontApps.addFirst(frontApp);
                    CamLog.d(TAG, "Foreground All FrontApps" + mFrontApps);
                    mFrontApp = null;
                }

                mTopPackageName = packageName;
                mResumedActivityId = id;
                mLastActivityLunchTime = System.currentTimeMillis();

                // Cancels a pending appGone adjust. For example, if A leaves at t and B resumes at
                // t+100 ms, the adjust due at t+150 never runs and only the resume adjust is
                // issued.
                IntentAwareThread.getHandler().removeCallbacks(mAppGoneAdjust);
                PolicyEngine.getInstance().adjust(deceidReason + "#" + packageName + "/" + activityName);
            } else {
                CamLog.d(TAG, "New BackGround app " + packageName + "/" + activityName + "/" + userId + " " + state);
                synchronized (mFrontAppLock) {
                    // Removes every entry with the message id, plus seeded entries (negative id)
                    // that match on user, activity and package, since those were created without a
                    // real id.
                    Iterator<FrontApp> iter = mFrontApps.iterator();
                    while (iter.hasNext()) {
                        FrontApp oneapp = iter.next();
                        if (oneapp.id == id) {
                            iter.remove();
                        } else if (oneapp.id < 0 &&
                                oneapp.userId == userId &&
                                oneapp.activityName.equals(activityName) &&
                                oneapp.packageName.equals(packageName)) {
                            iter.remove();
                        }
                    }
                    mFrontApp = null;
                    CamLog.d(TAG, "Background All FrontApps" + mFrontApps);
                }

                // Only the departure of the last resumed activity schedules an appGone adjust.
                // Other activities leaving only update the list.
                if (mResumedActivityId == id) {
                    mResumedActivityId = -1;
                    IntentAwareThread.getHandler().removeCallbacks(mAppGoneAdjust);
                    mAppGoneAdjust.mPackageName = packageName;
                    mAppGoneAdjust.mActivityName = activityName;

                    // The adjust runs 150 ms later on the IntentAwareThread handler, giving a
                    // following resume the chance to cancel it.
                    IntentAwareThread.getHandler().postDelayed(mAppGoneAdjust, 150);
                }
            }

            return true;
        } else if (WhatDefine.WHAT_APP_PROCESS_START == message.getWhat()) {
            int pid = message.getData().optInt("pid");
            String processName = message.getData().optString("process_name", "");
            CamLog.d(TAG, "zygote process created :" + processName);
            // Treated as a create event, so a listed process gets its new pid recorded.
            procChangeHandle(processName, pid, WhatDefine.WHAT_EBPF_PROC_CREATE);

            return true;
        } else if (WhatDefine.WHAT_CMD_MESSAGE_FORWARD == message.getWhat()) {
            // Hander fwd message.
            String from = message.getData().optString("from", "");
            String to = message.getData().optString("to", "");

            if (TextUtils.isEmpty(to)) {
                CamLog.w(TAG, "forward message target was empty.");
                return true;
            }

            // Reuses a pooled message when one is available and builds a new one otherwise.
            PublishSocketMessage publishSocketMessage = ObjectPool.obtain(PublishSocketMessage.class);
            if (null == publishSocketMessage) {
                publishSocketMessage = new PublishSocketMessage();
            }

            publishSocketMessage.setWhat(message.getWhat());
            publishSocketMessage.setProcessName(to);
            publishSocketMessage.putData("from", from);
            publishSocketMessage.putData("to", to);
            // optJSONObject yields null when body is absent or not an object, so the forwarded
            // body may be null.
            publishSocketMessage.putData("body", message.getData().optJSONObject("body"));

            // Re-posted on the event bus with its process name set to the target taken from "to".
            CameraMindContext.getEventBus().post(publishSocketMessage);
            return true;
        } else if (WhatDefine.WHAT_APP_FOCUS_CHANGE == message.getWhat()) {
            return true;
        } else if (WhatDefine.WHAT_APP_PROCESS_DIED == message.getWhat()) {
            int pid = message.getData().optInt("pid");
            String processName = message.getData().optString("process_name", "");
            CamLog.d(TAG, "zygote process exit :" + processName);
            procChangeHandle(processName, pid, WhatDefine.WHAT_EBPF_PROC_EXIT);

            return true;
        } else if (WhatDefine.WHAT_TELL_SOCKET_NAME == message.getWhat()) {
            return true;
        } else if (WhatDefine.WHAT_CAMERA_DETECTED_DEADLOCK == message.getWhat()) {
            // A detected camera deadlock triggers the kill broadcast with native backtrace dumping
            // on.
            broadcastKillCameraBSP(CameraMindApplication.getContext(), true);
            return true;
        } else if (WhatDefine.WHAT_ONCLICK_ACTIVITY_LAUNCH == message.getWhat()) {
            String activityName = message.getData().optString("activity_name", "");
            String packageName = message.getData().optString("package_name", "");
            int cameraMode = message.getData().optInt("code", -1);
            long beforeExecuteTime = message.getData().optLong("before_execute_time", -1);
            long finishExecuteTime = message.getData().optLong("finish_execute_time", -1);

            // Records the launch in the pile table. The finish time is stored in the COL_TO_MODE
            // column, and the code is stored as the camera mode, defaulting to -1.
            ContentValues values = new ContentValues();
            values.put(TABLE_PILE.COL_PILE_NAME.mColName, "ActivityStartLunch");
            values.put(TABLE_PILE.COL_TIME.mColName, beforeExecuteTime);
            values.put(TABLE_PILE.COL_ACTIVITY_NAME.mColName, activityName);
            values.put(TABLE_PILE.COL_PACKAGE_NAME.mColName, packageName);
            values.put(TABLE_PILE.COL_CAMERA_MODE.mColName, cameraMode);
            values.put(TABLE_PILE.COL_TO_MODE.mColName, finishExecuteTime);
            DBManager.getInstance().insert(TABLE_PILE.getTableName(), values, null);
        }

        return false;
    }

    /**
     * Handles inhibit notifications where name is the process name, arg1 the pid and what the
     * event code. It always returns false.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage message) {
        String name = message.name;
        CamLog.i(TAG, "InfoCollector recv inhibit :" + name);
        if (null == name) {
            return false;
        }

        procChangeHandle(name, message.arg1, message.what);

        return false;
    }

    /**
     * Returns false for empty names and for names not loaded from the configs. For known names it
     * records the pid on create or -1 on exit, then requests an adjust even when the pid did not
     * change. Example: a process at pid 1200 exits, its entry becomes -1 and the change count
     * rises by one. A second exit leaves -1, adds no count, but still adjusts.
     */
    private boolean procChangeHandle(String name, int pid, int event) {
        CamLog.d(TAG, "procChangeHandle name:" + name + " pid:" + pid + " event:" + event);
        if (null == name || name.isEmpty()) {
            return false;
        }

        // Checked outside mProcPidsLock against whichever map refreshProcPids last installed.
        boolean existName = mProcPids.containsKey(name);
        if (!existName) {
            return false;
        }

        int lastPid = getProcPid(name);
        if (WhatDefine.WHAT_EBPF_PROC_CREATE == event) {
            synchronized (mProcPidsLock) {
                mProcPids.put(name, pid);
            }
        } else if (WhatDefine.WHAT_EBPF_PROC_EXIT == event) {
            synchronized (mProcPidsLock) {
                mProcPids.put(name, -1);
            }
        }
        // Comparing the pid before and after the update means repeated identical events do not
        // bump the change counter.
        if (getProcPid(name) != lastPid) {
            mProcPidChanges++;
        }

        PolicyEngine.getInstance().adjust("inhibit-" + name);
        return true;
    }


    /**
     * Broadcasts a kill request. The time extra is a point 2000 ms ahead on the elapsed-realtime
     * clock, and the process_name extra lists the camera-related process names to kill.
     */
    public static void broadcastKillCameraBSP(Context context, boolean dumpNativeBackTrace) {
        long broadcastKillServiceTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent("com.android.camera.action.KILL_CAMERA_SERVICE");
        intent.putExtra("time", broadcastKillServiceTime + 2000L);

        // enable native trace dump when requested.
        intent.putExtra("dump_backtrace", dumpNativeBackTrace);

        /**
         * add android.hardware.camera.provider@2.4-service_64 as kill camera
         * process
         */
        intent.putExtra(
                "process_name",
                new String[]{
                        "android.hardware.camera.provider@2.4-service",
                        "android.hardware.camera.provider@2.4-service_64",
                        "vendor.qti.camera.provider@2.7-service_64",
                        "vendor.qti.camera.provider-service_64",
                        "cameraserver",
                });
        context.sendBroadcast(intent);
    }

    /**
     * Asks for at most three running tasks and appends the top activity of the first non-freeform
     * task with id -1. It returns true once one is added and false when none qualifies. Called
     * from init to seed mFrontApps.
     */
    private boolean updateTopInfo() {
        final ActivityManager am = (ActivityManager) CameraMindApplication.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningTaskInfo> activitys = am.getRunningTasks(3);
        if (null != activitys && activitys.size() > 0) {
            synchronized (mFrontAppLock) {
                for (final ActivityManager.RunningTaskInfo info : activitys) {
                    final String packageName = info.topActivity.getPackageName();
                    final String activityName = info.topActivity.getClassName();
                    final int userId = info.userId;

                    boolean isFreeForm = false;
                    for (final FreeFormData data : mFreeFormDatas) {
                        if (data.getUserId() == userId && data.getPackageName().equals(packageName)) {
                            isFreeForm = true;
                            break;
                        }
                    }

                    if (!isFreeForm) {
                        CamLog.i(TAG, "New Font app " + packageName + "/" + activityName + "/" + userId);
                        mFrontApps.add(new FrontApp(-1, activityName, packageName, userId));
                        return true;
                    } else {
                        CamLog.i(TAG, "FreeForm app " + packageName + "/" + activityName + "/" + userId);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the cached top if set; otherwise it takes the first entry, newest first, whose
     * package and user are not freeform and caches it. Returns "" when every entry is freeform or
     * the list is empty.
     */
    public String getTopAppPackageName() {
        synchronized (mFrontAppLock) {
            if (null != mFrontApp) {
                return mFrontApp.packageName;
            }

            for (final FrontApp app : mFrontApps) {
                boolean isFreeForm = false;
                for (final FreeFormData data : mFreeFormDatas) {
                    if (data.getPackageName().equals(app.packageName) && data.getUserId() == app.userId) {
                        isFreeForm = true;
                        break;
                    }
                }

                if (!isFreeForm) {
                    mFrontApp = app;
                    return app.packageName;
                }
            }
        }

        return "";
    }

    /**
     * Uses the same scan and the same cache as getTopAppPackageName, so the package and activity
     * names always come from one entry.
     */
    public String getTopAppActivityName() {
        synchronized (mFrontAppLock) {
            if (null != mFrontApp) {
                return mFrontApp.activityName;
            }

            for (final FrontApp app : mFrontApps) {
                boolean isFreeForm = false;
                for (final FreeFormData data : mFreeFormDatas) {
                    if (data.getPackageName().equals(app.packageName) && data.getUserId() == app.userId) {
                        isFreeForm = true;
                        break;
                    }
                }

                if (!isFreeForm) {
                    mFrontApp = app;
                    return app.activityName;
                }
            }
        }

        return "";
    }

    public String getUiState() {
        return "recording";
    }

    public int getProcPidChanges() {
        return mProcPidChanges;
    }

    /**
     * Returns -1 for names that are not tracked, so an untracked name and an exited process look
     * the same to callers.
     */
    public int getProcPid(String name) {
        synchronized (mProcPidsLock) {
            if (!mProcPids.containsKey(name)) {
                return -1;
            }

            return mProcPids.get(name);
        }
    }

    /**
     * Copies the current pid of names already tracked, so a refresh keeps known pids, and new
     * names start at -1. Names are trimmed, null names are skipped, and a name appearing in
     * several lists keeps a single key.
     */
    private void addProcItems(ArrayList<Item> procs, HashMap<String, Integer> procPids) {
        if (null == procs) {
            CamLog.d(TAG, "no items of inhibit list.");
            return;
        }

        if (null == procPids) {
            CamLog.d(TAG, "proc pids is null.");
            return;
        }

        for (int i = 0; i < procs.size(); i++) {
            Item item = procs.get(i);
            if (null == item.getItemName()) {
                continue;
            }

            /* trim proc name , remove all of front and back spaces. */
            String procName = item.getItemName().trim();
            if (mProcPids.containsKey(procName)) {
                procPids.put(procName, mProcPids.get(procName));
            } else {
                procPids.put(procName, -1);
            }

            CamLog.d(TAG, "add inhibit item:" + procName);
        }
    }
    /**
     * Rebuilds the process pid map from the inhibit list configs.
     */
    public void refreshProcPids() {
        // Builds a fresh map and swaps it in at the end, so names removed from every config stop
        // being tracked. A config that is absent simply adds nothing.
        synchronized (mProcPidsLock) {
            HashMap<String,Integer> procPids = new HashMap<>();

            /* native item refresh */
            Config nativeProclistConfig = PolicyEngine.getInstance().getConfig("inhibit_native_list");
            if (null != nativeProclistConfig) {
                ArrayList<Item> procs = nativeProclistConfig.getItems();
                addProcItems(procs,procPids);
                CamLog.d(TAG, "native item size:" + procs.size() + " current" +
                        " procs size:" + procPids.size());
            } else {
                CamLog.d(TAG, "not found inhibit native list.");
            }

            /* sysapp item refresh */
            Config sysappProclistConfig = PolicyEngine.getInstance().getConfig("inhibit_sysapp_list");
            if (null != sysappProclistConfig) {
                ArrayList<Item> procs = sysappProclistConfig.getItems();
                addProcItems(procs,procPids);
                CamLog.d(TAG, "sysapp item size:" + procs.size() + " current" +
                        " procs size:" + procPids.size());
            } else {
                CamLog.d(TAG, "not found inhibit sysapp list");
            }


            /* app item refresh */
            Config appProclistConfig = PolicyEngine.getInstance().getConfig("inhibit_app_list");
            if (null != appProclistConfig) {
                ArrayList<Item> procs = appProclistConfig.getItems();
                addProcItems(procs,procPids);
                CamLog.d(TAG, "app item size:" + procs.size() + " current" +
                        " procs size:" + procPids.size());
            } else {
                CamLog.d(TAG, "not found inhibit app list.");
            }

            mProcPids = procPids;
        }
    }

    /**
     * Delegates to the monitor that ToolBoxMap registers for the attribute's name. A successful
     * call counts "Match"; an exception counts "Execption" and the method returns false.
     */
    public boolean match(final Attr attr) {
        boolean ret = false;
        final String name = attr.getName();
        final ToolBoxMap.MonitorClsStruct monitorClsStruct = ToolBoxMap.sAllAttrClasses.get(name);
        try {
            ret = monitorClsStruct.mMonitor.match(attr);
            monitorClsStruct.mMonitor.addStatistics("Match");
        } catch (Exception e) {
            if (null != monitorClsStruct.mMonitor) {
                monitorClsStruct.mMonitor.addStatistics("Execption");
            }
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Tells the monitor registered for this attribute name that evaluation of the current case has
     * finished.
     */
    public void notifyCaseMatchEnd(final Attr attr) {
        final String name = attr.getName();
        final ToolBoxMap.MonitorClsStruct monitorClsStruct = ToolBoxMap.sAllAttrClasses.get(name);
        monitorClsStruct.mMonitor.onCaseMatchEnd();
    }

    /**
     * Prints each tracked process name with its current pid, where -1 means unknown or exited.
     */
    public void dump(PrintWriter pw) {
        pw.println("InfoCollertor dump:");
        Iterator<Map.Entry<String, Integer>> it = mProcPids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            pw.println("     " + entry.getKey() + " pid: " + entry.getValue());
        }
    }

    /**
     * Immutable record of one resumed activity. The id comes from the activity message, or is -1
     * when seeded from the running tasks.
     */
    private static class FrontApp {

        final int id;
        final String activityName;
        final String packageName;
        final int userId;

        public FrontApp(int id, String activityName, String packageName, int userId) {
            this.id = id;
            this.activityName = activityName;
            this.packageName = packageName;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "FrontApp{" +
                    "id=" + id +
                    ", activityName='" + activityName + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", userId=" + userId +
                    '}';
        }

    }

    /**
     * Reports that an app left the foreground, using the package and activity names written just
     * before it was posted.
     */
    private static class AppGoneTask implements Runnable {

        public String mPackageName = "";
        public String mActivityName = "";

        @Override
        public void run() {

            PolicyEngine.getInstance().adjust("appGone#" + mPackageName + "/" +
                    mActivityName);
        }
    }

    /**
     * The declaration order must match the state ordinals sent in activity messages; reordering or
     * inserting constants changes which index is RESUMED.
     */
    private enum ActivityState {
        INITIALIZING,
        STARTED,
        RESUMED,
        PAUSING,
        PAUSED,
        STOPPING,
        STOPPED,
        FINISHING,
        DESTROYING,
        DESTROYED,
        RESTARTING_PROCESS,
        RESTORED;
    }
}
