/*
 * Serves as the shell-facing control surface of the intent-aware service. init brings up the
 * database, hardware provider, tool registry, policy engine, data manager and info collector in a
 * fixed sequence. dump reads dash-prefixed options in order and routes each one to one of those
 * singletons, the event bus or file helpers, writing results to the supplied PrintWriter. The
 * activity-note callbacks only write log lines.
 */
package com.xiaomi.cameramind.intentaware;

import android.content.Context;
import android.os.Binder;
import android.os.Process;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.db.DBTester;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Locale;

public final class IntentAwareController {
    public static final String TAG = "IntentAwareController";
    /**
     * Destination directory for the database copy made by -system_server_dump, which is saved
     * there as cameramind.log.
     */
    private static final String OFFLINE_LOG_DIR = "/data/vendor/camera/offlinelog";

    /**
     * Tools are registered before the policy engine and data manager are initialised, and monitors
     * and executors are published only after both are up; keep this sequence when adding steps.
     */
    public void init(Context context) {
        DBManager.getInstance().init(context);
        HWProviderService.getInstance().start();
        ToolBoxMap.regAllTools();
        PolicyEngine.getInstance().init(context);
        DataManager.getInstance().init();
        ToolBoxMap.publishAllMonitors();
        ToolBoxMap.publishAllExecutors();
        InfoCollector.getInstance().init();
    }

    public void noteResumingActivity(int displayId, int uid, int stackId, String packageName, String activityName, boolean isHomeActivity,
                                     int pid, String processName, int windowMode) {
        CamLog.i(TAG, "noteResumingActivity " + packageName);
    }

    public void noteResumedActivity(int displayId, int uid, int stackId, String packageName, String activityName, int pid,
                                    String processName, int windowMode) {
        CamLog.i(TAG, "noteResumedActivity " + packageName);
    }

    public void notePausingActivity(int displayId, int uid, int stackId, String packageName, String activityName,
        boolean isVisiblePackage, String topActivityPackageName, String topActivity, int windowMode) {
        CamLog.i(TAG, "notePausingActivity " + packageName);
    }

    public void noteStoppingActivity(int displayId, int uid, int stackId, String packageName, String activityName, int windowMode) {
        CamLog.i(TAG, "noteStoppingActivity " + packageName);
    }

    /**
     * Options are read left to right, and some consume the arguments that follow them. For
     * example, {"-enablelog", "-sendmsg", "a", "b", "x"} runs enablelog, then sendmsg with "a" and
     * "b", then stops at "x". Options that return end the whole call, so anything after them is
     * ignored.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        try {
            // Fetched once before the loop; its value acts as an extra option name, matched only
            // after every built-in option has been compared.
            Item dumpXmlConfigItem = PolicyEngine.getInstance().getConfigItem("system_configuration", "dumpxml");
            for (int opti = 0; opti < args.length; opti++) {
                String opt = args[opti].trim();
                // Each argument is echoed with its index and the total count, for example "0/3:
                // :-debug".
                pw.println(opti + "/" + args.length + ": :" + opt);
                // Processing stops at the first token that is empty or does not start with '-'. A
                // value left unconsumed by the previous option therefore ends the loop here.
                if (opt == null || opt.length() <= 0 || opt.charAt(0) != '-') {
                    break;
                }
                if ("-debug".equals(opt)) {
                    pw.println("debug be called.");
                    DataManager.getInstance().broadCast("hello! I am server.");
                } else if ("-enablelog".equals(opt)) {
                    CamLog.enableLog();
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_SELF_LOG_OPEN);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-disablelog".equals(opt)) {
                    CamLog.disableLog();
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_SELF_LOG_CLOSE);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-autolog".equals(opt)) {
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_SELF_LOG_AUTO);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-disablehallog".equals(opt)) {
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_HAL_LOG_CLOSE);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-enablehallog".equals(opt)) {
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_HAL_LOG_OPEN);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-autohallog".equals(opt)) {
                    EventMessage msg = EventMessage.obtain(EventWhat.WHAT_SHELL_HAL_LOG_AUTO);
                    CameraMindContext.getEventBus().post(msg);
                } else if ("-broadcast".equals(opt)) {
                    pw.println("broadcast be called.");
                    if (opti + 1 < args.length) {
                        if (args[opti + 1] != null) {
                            DataManager.getInstance().broadCast(args[opti + 1]);
                            opti++;
                        }
                    }
                } else if ("-sendmsg".equals(opt)) {
                    pw.println("sendmsg be called.");
                    if (opti + 2 < args.length) {
                        if (args[opti + 1] != null && args[opti + 2] != null) {
                            DataManager.getInstance().sendMsg(args[opti + 1], args[opti + 2]);
                            opti += 2;
                        }
                    }
                } else if ("-clients".equals(opt)) {
                    DataManager.getInstance().dump(fd, pw, args);
                } else if ("-dump".equals(opt)) {
                    pw.println("CameraMind dump:");
                    DataManager.getInstance().dump(fd, pw, args);
                    PolicyEngine.getInstance().dump(pw);
                } else if ("-decision".equals(opt)) {
                    PolicyEngine.getInstance().decisionByAdbShell(pw);
                } else if ("-reloadxml".equals(opt)) {
                    if (opti + 1 < args.length) {
                        if (args[opti + 1] != null) {
                            String subPath = args[opti + 1];
                            reloadXml(pw, subPath);
                            opti++;
                        }
                    }
                } else if ("-reloadText".equals(opt)) {
                    if (opti + 1 < args.length) {
                        if (args[opti + 1] != null) {
                            String subPath = args[opti + 1];
                            reloadText(pw, subPath);
                            opti++;
                        }
                    }
                } else if ("-feature".equals(opt)) {
                    if (opti + 1 < args.length) {
                        if (args[opti] != null && args[opti + 1] != null) {
                            try {
                                String featureStr = args[opti + 1];
                                int feature = Integer.parseInt(featureStr);
                                PolicyEngine.setFeatureEnable(feature);
                                pw.println("intentaware feature: " + feature);
                            } catch (Exception e) {
                                pw.println("fail. " + e.getMessage());
                            }
                            // Advancing here, outside the try, skips the value whether or not
                            // parsing succeeded.
                            opti++;
                        }
                    }
                } else if ("-readfile".equals(opt)) {
                    // On non-debuggable builds only the system uid may use this option. For other
                    // callers continue skips just the option, so a following path such as "/x"
                    // then stops the loop at the dash check.
                    if (!Constants.IS_DEBUGGABLE && Binder.getCallingUid() != Process.SYSTEM_UID) {
                        continue;
                    }
                    // A path must follow: with opti 0 the array needs at least 2 entries.
                    if (args.length < opti + 2) {
                        pw.println("ReadFile Arg error.");
                        return;
                    }
                    // The calling identity is cleared so the read runs under this process's
                    // identity rather than the caller's, and it is restored right after.
                    long origId = Binder.clearCallingIdentity();
                    String path = args[opti + 1];
                    String content = FileUtil.readFileContent(path);
                    Binder.restoreCallingIdentity(origId);
                    pw.println("Read " + path);
                    pw.println(content);
                    pw.flush();
                    // The call ends after one read, so later arguments are never processed.
                    return;
                } else if ("-writefile".equals(opt)) {
                    if (!Constants.IS_DEBUGGABLE && Binder.getCallingUid() != Process.SYSTEM_UID) {
                        continue;
                    }
                    // A path and a value must both follow the option, so opti 0 needs at least 3
                    // entries.
                    if (args.length < opti + 3) {
                        pw.println("WriteFile Arg error.");
                        return;
                    }
                    long origId = Binder.clearCallingIdentity();
                    String path = args[opti + 1];
                    String value = args[opti + 2];
                    boolean ret = FileUtil.writeLineToFile(path, value);
                    Binder.restoreCallingIdentity(origId);
                    pw.println("Write " + path + ":" + value);
                    pw.println("Write result : " + ret);
                    pw.flush();
                    return;
                } else if ("-dbtest".equals(opt)) {
                    if (args.length < opti + 2) {
                        pw.println("WriteFile Arg error.");
                        return;
                    }
                    String arg = args[opti + 1].trim();
                    pw.println("dbtest " + arg);
                    if (arg.equals("insert")) {
                        DBTester.getInstance().testInsert();
                    } else if (arg.equals("delete")) {
                        DBTester.getInstance().testDelete();
                    } else if (arg.equals("update")) {
                        DBTester.getInstance().testUpdate();
                    }
                } else if ("-exportdb".equals(opt)) {
                    // The exported file path is printed and processing ends.
                    String path = DBManager.getInstance().exportDb();
                    pw.println(path);
                    return;
                } else if ("-dbsize".equals(opt)) {
                    if (args.length < opti + 2) {
                        pw.println("set db size Arg error.");
                        return;
                    }
                    String sizeStr = args[opti + 1];
                    if (sizeStr == null) {
                        pw.println("error, db size is null");
                        pw.flush();
                        return;
                    }
                    try {
                        long size = Long.parseLong(sizeStr);
                        DBManager.getInstance().setDbForceLimitSize(size);
                        pw.println("set db size done. new size:" + size);
                    } catch (Exception e) {
                        pw.println("Error, set db size fail." + e.getMessage());
                    }
                    pw.flush();
                    return;
                } else if (dumpXmlConfigItem != null && dumpXmlConfigItem.getItemValue() != null && dumpXmlConfigItem.getItemValue().equals(opt)) {
                    PolicyEngine.getInstance().dumpRuleMap(pw);
                } else if ("-ebpfwatch".equals(opt)) {
                    pw.println("ebpftest be called.");
                    TextFileNativeUtils.registerEbpf(2);
                    TextFileNativeUtils.registerEbpf(4);
                    TextFileNativeUtils.registerEbpf(1);
                } else if ("-system_server_dump".equals(opt)) {
                    if (!Constants.IS_DEBUGGABLE && Binder.getCallingUid() != Process.SYSTEM_UID) {
                        continue;
                    }
                    String path = DBManager.getInstance().exportDb();
                    pw.println(path);
                    File dbInput = new File(path);
                    if (dbInput.exists()) {
                        // Locale.US keeps the path formatting independent of the device locale.
                        File dbOutput = new File(String.format(Locale.US, "%s/cameramind.log", OFFLINE_LOG_DIR));
                        if (dbOutput.exists()) {
                            dbOutput.delete();
                        }
                        boolean success = FileUtil.copyFile(dbInput, dbOutput);
                        if (success) {
                            // The second argument true limits read and write permission to the
                            // owner. Permissions are only adjusted when the copy succeeded.
                            dbOutput.setReadable(true, true);
                            dbOutput.setWritable(true, true);
                        }
                        // The exported file is removed whether or not the copy succeeded.
                        dbInput.delete();
                    }
                    PolicyEngine.getInstance().dumpRuleMap(pw);
                }
            }
        } catch(Exception e) {
            pw.println("dump error.");
            e.printStackTrace();
        }
    }

    /**
     * The writer is passed to the parser as well, so its own messages appear before the success or
     * fail line.
     */
    public void reloadXml(PrintWriter pw, String path) {
        if (PolicyEngine.getInstance().tryParseXml(pw, path)) {
            pw.println("update xml success.");
        } else {
            pw.println("update xml fail.");
        }
    }

    /**
     * Prints the same success and fail text as reloadXml.
     */
    public void reloadText(PrintWriter pw, String path) {
        if (PolicyEngine.getInstance().tryParseText(pw, path)) {
            pw.println("update xml success.");
        } else {
            pw.println("update xml fail.");
        }
    }
}
