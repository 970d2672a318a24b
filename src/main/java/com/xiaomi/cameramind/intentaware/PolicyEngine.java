/*
 * Runs the intent policy: it keeps a copy of the policy files in the app data directory, parses
 * them into a RuleMap, and acts on that map on a dedicated handler thread. On init, the copy is
 * refreshed from the odm directory when the stored build time differs from the system property.
 * The rules are then parsed on the calling thread, and the handler starts serving messages.
 * Decision requests are queued as MSG_DECISION messages; the handler collapses pending ones, picks
 * actions from the current RuleMap and executes and logs them. mRuleMapLock guards swapping the
 * map in, reading it, and the last-actions buffer shared with dump.
 */
package com.xiaomi.cameramind.intentaware;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemProperties;
import android.os.Trace;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.SpUtil;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Config;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.intentaware.xml.TraverseCallback;
import com.xiaomi.cameramind.intentaware.xml.XmlRoot;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;

public final class PolicyEngine {
    public static final String TAG = "PolicyEngine";
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls still
     * build only one engine.
     */
    private static PolicyEngine sPolicyEngine = null;
    private Context mContext;
    /**
     * The same key names both the system property read and the SharedPreferences entry recording
     * which build's policy files were last copied.
     */
    private static final String BUILD_TIME = "ro.vendor.build.date.utc";
    private static final String SYSTEM_POLICY_FILE_DIR = "/odm/etc/intent_policy/";
    private static final String LOCAL_DATA_POLICY_FILE_DIR = "/data/local/tmp/intent_policy/";
    private static final String POLICY_FILE_NAME = "intent_policy";

    /**
     * Null until the first successful reloadXml; each reload builds a fresh map and replaces this
     * reference wholesale rather than mutating it.
     */
    private RuleMap mRuleMap = null;
    private Object mRuleMapLock = new Object();

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private static int mDecisionPeriodMs = 1000;
    /**
     * Any value above zero enables decisions; zero or a negative value makes decision return
     * before touching the rules.
     */
    private static int sFeatureEnable = 1;

    /**
     * Rewritten by each decision on the handler thread and read by dump, so both sides access it
     * under mRuleMapLock.
     */
    private StringBuilder mLastActions = new StringBuilder();

    private PolicyEngine(){
    }

    public synchronized static PolicyEngine getInstance() {
        if (sPolicyEngine == null) {
            sPolicyEngine = new PolicyEngine();
        }
        return sPolicyEngine;
    }

    public static boolean isFeatureEnable() {
        return (sFeatureEnable > 0);
    }

    public static void setFeatureEnable(int enable) {
        sFeatureEnable = enable;
    }

    /**
     * Only enqueues a decision; the trace section covers the enqueue, not the decision itself.
     * Calls made before init has created the handler are silently dropped.
     */
    public void adjust(String title) {
        if (mHandler == null)
            return ;
        Trace.beginSection("adjust:" + title);
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_DECISION;
        msg.obj = title;
        mHandler.sendMessage(msg);
        Trace.endSection();
    }

    /**
     * Same as adjust without the trace section; despite the name, the decision still runs later on
     * the handler thread.
     */
    public void adjustNow(String title) {
        if (mHandler == null)
            return;
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_DECISION;
        msg.obj = title;
        mHandler.sendMessage(msg);
    }

    /**
     * Order matters: policy files must be synced before they are parsed, and the handler must
     * exist before reloadXml, because reloadXml ends with adjust, which is a no-op while mHandler
     * is null.
     */
    public void init(Context context) {
        CamLog.i(TAG, "libcamdaemon loaded : " + TextFileNativeUtils.libloaded());
        mContext = context;
        //加载策略文件
        processPolicyUpdate(context);

        mHandlerThread = new  HandlerThread("policyEngine");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_INIT:
                    workerInit();
                    break;
                case MSG_DECISION:
                    // The timestamp is taken before the decision runs, so EventManager.eraseEvent
                    // receives the time the request was handled, not the time it finished.
                    long msgTime = Utils.now();
                    // Coalesces bursts: once one decision message is being handled, any others
                    // still queued are dropped, so several adjust calls collapse into one decision
                    // under the first title.
                    removeMessages(MSG_DECISION);
                    String title = (String)msg.obj;
                    decision(title);

                    EventManager.getInstance().eraseEvent(msgTime);
                    break;
                case MSG_RECONFIG:
                    reloadXml();
                    break;
                default:
                    break;
                }
            }
        };

        // This first parse runs on the init caller's thread; later reloads come through
        // MSG_RECONFIG on the handler thread.
        reloadXml();
        mHandler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Builds a complete new RuleMap before publishing it. If parsing throws, it returns false and
     * the previous map stays in place. On success, it notifies ToolBoxMap of each tag, refreshes
     * the process pids and queues a decision.
     */
    private boolean reloadXml() {
        try {
            Trace.beginSection("reloadxml");
            synchronized (mRuleMapLock) {
                RuleMap rulemap = new RuleMap();
                ToolBoxMap.onStartParse();
                // parsePolicyXml returns false only when an exception escapes; individual files
                // that fail to parse are just left out of the map.
                if (!parsePolicyXml(rulemap, mContext)) {
                    CamLog.e(TAG, "Fatal, policy file parse fail!");
                    return false;
                }

                // The map is built before it is assigned, so lock holders never see a half-built
                // map.
                rulemap.buildMap();
                mRuleMap = rulemap;
                mRuleMap.traverse(new TraverseCallback() {
                        @Override
                        public void onTraverse(XmlTag tag) {
                            ToolBoxMap.onTagTakePosition(tag);
                        }
                    });
                mRuleMap.onEndParsed();
                ToolBoxMap.onEndParsed();

                CamLog.d(TAG, "to refresh inhibit proc names..");
                InfoCollector.getInstance().refreshProcPids();

                adjust("reloadxml");

                return true;
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Runs on the handler thread via MSG_INIT, so it raises the priority of the thread that makes
     * every decision.
     */
    private void workerInit() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void setDecisionPeriodMs(int t) {
        mDecisionPeriodMs = t;
    }

    /**
     * The reload runs asynchronously on the handler thread, in order with any decision messages
     * queued before it.
     */
    public void notifyReloadXml() {
        mHandler.sendEmptyMessage(MSG_RECONFIG);
    }

    /**
     * Runs a decision synchronously on the caller's thread and prints the chosen actions. Unlike
     * decision, it ignores the feature flag and writes neither mLastActions nor the database log.
     */
    public void decisionByAdbShell(PrintWriter pw) {
        try {
            Trace.beginSection("decisionByAdbShell");
            synchronized (mRuleMapLock) {
                ArrayList<Action> actions = mRuleMap.pickAction();
                pw.println("=================================================");
                for (int i = 0; i < actions.size(); i++) {
                    pw.println("selected Actions: " + i +"/" + actions.size() + " " + actions.get(i).toString() + " at:" + actions.get(i).formatLocation());
                }
                pw.println("=================================================");
                ActionExecutor.getInstance().doActions(actions);
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * The unlocked null check returns null before the first successful parse; after that, the
     * lookup itself runs under the lock so it cannot overlap a reload.
     */
    public int[] getOpcode(String name) {
        if (mRuleMap == null) {
            return null;
        }
        synchronized (mRuleMapLock) {
            return mRuleMap.getOpcode(name);
        }
    }

    public Item getConfigItem(String name, String itemName) {
        if (mRuleMap == null) {
            return null;
        }
        synchronized (mRuleMapLock) {
            return mRuleMap.getConfigItem(name, itemName);
        }
    }

    public Config getConfig(String name) {
        if (mRuleMap == null) {
            return null;
        }
        synchronized (mRuleMapLock) {
            return mRuleMap.getConfig(name);
        }
    }

    /**
     * Picks actions from the current rules, records them in mLastActions, executes them, then
     * writes the same text to the database log, all under the lock so a reload cannot swap the map
     * mid-decision.
     */
    private void decision(String title) {
        try {
            Trace.beginSection("decision:" + title);

            if (!isFeatureEnable())
                return;

            if (mRuleMap == null) {
                CamLog.i(TAG, "PolicyEngine not init yet.");
                return ;
            }
            synchronized (mRuleMapLock) {
                ArrayList<Action> actions = mRuleMap.pickAction();
                // Cleared first so mLastActions always holds only the latest decision's report.
                mLastActions.setLength(0);
                mLastActions.append("\n======================" + title + "===========================\n");
                for (int i = 0; i < actions.size(); i++) {
                    mLastActions.append("selected Actions: " + i +"/" + actions.size() + " " + actions.get(i).toString() + " at:" + actions.get(i).formatLocation() + "\n");
                }
                mLastActions.append("============================================================\n");
                CamLog.i(TAG, mLastActions.toString());
                ActionExecutor.getInstance().doActions(actions);
                DBManager.getInstance().writeDBlog(mLastActions.toString());
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            Trace.endSection();
        }
    }

    public void dumpRuleMap(PrintWriter pw) {
        if (mRuleMap == null) {
            pw.println("Fail, not init");
            return;
        }
        StringBuilder sb = new StringBuilder();
        mRuleMap.dump(sb);
        pw.println("--------------RuleMap Begin---------------");
        pw.println(sb.toString());
        pw.println("--------------RuleMap End-----------------");
    }

    /**
     * Validates a pushed policy file by parsing it into a throwaway RuleMap. The root must carry a
     * path attribute, which decides where the file is copied. It then reloads all policies from
     * disk. For example, path "cam/a" is copied to <dataDir>/intent_policy/cam/a.enc, and the cam
     * directory must already exist, since nothing here creates it.
     */
    public boolean tryParseXml(PrintWriter pw, String adbpush_path){
        RuleMap testRuleMap = new RuleMap();
        try {
            File testFile = new File(adbpush_path);
            if (!testFile.exists()) {
                if (pw!=null) pw.println("File not exists :" +adbpush_path);
                return false;
            }
            if (testFile.length() <= 0) {
                if (pw!=null) pw.println("File size invalid :" +adbpush_path);
                return false;
            }

            XmlRoot xmlroot = XmlUtil.parseXml(adbpush_path, testRuleMap);
            if (xmlroot == null || !xmlroot.isParseSuccess()) {
                if (pw!=null) {
                    pw.println("File parse fail :"+ adbpush_path);
                    pw.println(" " + ((xmlroot != null) ? xmlroot.getParseMsg() : ""));
                }
                return false;
            }

            String subPath = xmlroot.getXmlPath();
            if (subPath == null) {
                if (pw!=null)
                    pw.println("fail, not find path in policy TAG! must contain path attr in policy TAG." + xmlroot.getTagText());
                return false;
            }
            // Runs the end-of-parse hook on the validated root; the live map is only rebuilt by
            // reloadXml afterwards.
            xmlroot.onEndParsed();

            //valid, copy it to dest path
            File fLocalDir = new File(mContext.getDataDir(), POLICY_FILE_NAME);
            String fCopyPath = fLocalDir.getAbsolutePath() + "/" + subPath + ".enc";
            Path parentDirPath = FileUtil.getParentDirPath(fCopyPath);
            if (!FileUtil.isDirectoryExists(parentDirPath)) {
                if (pw!=null) pw.println("fail, directory not exist! " + parentDirPath.toString());
                return false;
            }

            if (!FileUtil.copyFile(adbpush_path, fCopyPath)) {
                if (pw!=null) pw.println("fail, copy file error :" + adbpush_path);
                return false;
            }

            // The copied file only takes effect through a full reparse of every policy file into a
            // new RuleMap.
            if (!reloadXml()) {
                if (pw!=null)pw.println("fail, load xml internal error.");
                return false;
            }
            if (pw!=null) pw.println(xmlroot.getTagText());
            return true;
        }catch (Exception error) {
            CamLog.e(TAG, "try parse " + adbpush_path +" error", error);
        }
        return false;
    }

    /**
     * Like tryParseXml, but the pushed file is parsed as plain text and written to the .enc
     * destination through the native encryption helper instead of being copied as is.
     */
    public boolean tryParseText(PrintWriter pw, String adbpush_path){
        RuleMap testRuleMap = new RuleMap();
        try {
            File testFile = new File(adbpush_path);
            if (!testFile.exists()) {
                if (pw!=null) pw.println("File not exists :" +adbpush_path);
                return false;
            }
            if (testFile.length() <= 0) {
                if (pw!=null) pw.println("File size invalid :" +adbpush_path);
                return false;
            }

            XmlRoot root = XmlUtil.parseText(adbpush_path, testRuleMap);
            if (root == null || !root.isParseSuccess()) {
                if (pw!=null) {
                    pw.println("File parse fail :"+ adbpush_path);
                    pw.println(" " + ((root != null) ? root.getParseMsg() : ""));
                }
                return false;
            }

            String subPath = root.getXmlPath();
            if (subPath == null) {
                if (pw!=null)
                    pw.println("fail, not find path in policy TAG! must contain path attr in policy TAG." + root.getTagText());
                return false;
            }

            root.onEndParsed();

            //valid, encrypt it to dest path
            File fLocalDir = new File(mContext.getDataDir(), POLICY_FILE_NAME);
            String fCopyPath = fLocalDir.getAbsolutePath() + "/" + subPath +".enc";
            Path parentDirPath = FileUtil.getParentDirPath(fCopyPath);
            if (!FileUtil.isDirectoryExists(parentDirPath)) {
                if (pw!=null) pw.println("fail, directory not exist! " + parentDirPath.toString());
                return false;
            }

            if (!TextFileNativeUtils.encryptedFile(adbpush_path, fCopyPath)) {
                if (pw!=null) pw.println("fail, encryptedFile file error :" + adbpush_path);
                return false;
            }

            if (!reloadXml()) {
                if (pw!=null)pw.println("fail, load xml internal error.");
                return false;
            }
            if (pw!=null) pw.println(root.getTagText());
            return true;
        }catch (Exception error) {
            CamLog.e(TAG, "try parse " + adbpush_path +" error", error);
        }
        return false;
    }

    //解析xml
    private boolean parsePolicyXml(RuleMap rulemap, Context context) {
        try {
            CamLog.i(TAG, "start parsePolicyxml....");
            //1.遍历data分区文件
            ArrayList<String> subPaths = new ArrayList<>();
            File fLocalDir = new File(context.getDataDir(), POLICY_FILE_NAME);
            FileUtil.parsePolicyFileList(fLocalDir.getAbsolutePath(),subPaths);
            for (int i = 0; i < subPaths.size(); i++) {
                String localpath = subPaths.get(i);
                CamLog.i(TAG,"dataPath:"+localpath);
                XmlRoot root = XmlUtil.parseXml(localpath, rulemap);
                root.setPath(localpath);
                if (!root.isParseSuccess()) {
                    //如果data分区解析失败 走system分区文件
                    String systemPath = localpath.substring(localpath.indexOf(POLICY_FILE_NAME) + POLICY_FILE_NAME.length() + 1);
                    String fullSystemPath = SYSTEM_POLICY_FILE_DIR + systemPath;
                    CamLog.i(TAG,"systemPath:"+fullSystemPath);
                    root = XmlUtil.parseXml(fullSystemPath, rulemap);
                    root.setPath(fullSystemPath);
                }

                if (root.isParseSuccess())
                    rulemap.mXmlRoots.add(root);
            }
            return true;
        } catch (Exception e) {
            CamLog.e(TAG, e.getMessage());
        }
        return false;

    }

    /**
     * Both build times default to 0 when absent. The data copy is kept only if the directory
     * exists and the stored time equals the property. Otherwise, for example on first run with no
     * directory, the whole odm policy folder is copied in again.
     */
    private void processPolicyUpdate(Context context) {
        long sysPolicyTime = SpUtil.get(BUILD_TIME, 0L);
        long odmSysPolicyTime = SystemProperties.getLong(BUILD_TIME, 0L);
        File fLocalDir = new File(context.getDataDir(), POLICY_FILE_NAME);
        if (fLocalDir.exists()) {
            CamLog.i(TAG, "storeValue : " + sysPolicyTime + ", propValue : " + odmSysPolicyTime);
            if (sysPolicyTime == odmSysPolicyTime) {
                //从data分区加载
                return;
            }
        }
        CamLog.i(TAG, "update policy file, dir path : " + fLocalDir.getAbsolutePath());
        // Deleting first ensures files removed from the odm directory do not survive in the data
        // copy.
        FileUtil.deleteFolder(fLocalDir);
        FileUtil.copyFolder(SYSTEM_POLICY_FILE_DIR, fLocalDir.getAbsolutePath());
        // Recorded only after the copy, so the next start compares against the build whose files
        // are now in place.
        SpUtil.put(BUILD_TIME, odmSysPolicyTime);
    }

    /**
     * Message codes handled by the handler built in init.
     */
    public static final int MSG_INIT = 0;
    public static final int MSG_DECISION = 1;
    public static final int MSG_RECONFIG = 2;

    public void dump(PrintWriter pw) {
        pw.println("PolicyEngine dump:");
        if (mRuleMap == null) {
            pw.println("Fail, not init");
            return ;
        }
        ToolBoxMap.dump(pw);

        pw.println("\ncurrent top package:" + InfoCollector.getInstance().getTopAppPackageName()
            + " top Activity:" + InfoCollector.getInstance().getTopAppActivityName());
        pw.println("last actions:");
        // Locked because decision rewrites mLastActions on the handler thread while dump may run
        // on another.
        synchronized (mRuleMapLock) {
            pw.println(mLastActions.toString());
        }
    }
}
