/*
 * Runs a batch of actions by looking up each action's executor in ToolBoxMap.sAllExecutor by
 * action name and running them in list order. It then calls finish once on every distinct
 * registered executor. The map lock is held only while the map is read, so executor code runs
 * unlocked. Each step bumps an executor statistic, and a thrown exception is counted and printed
 * without stopping the batch.
 */
package com.xiaomi.cameramind.intentaware;

import android.os.Trace;
import android.util.Pair;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.executor.IExecutor;
import com.xiaomi.cameramind.intentaware.xml.Action;

import java.util.ArrayList;
import java.util.HashSet;

public final class ActionExecutor {
    public final static String TAG = "ActionExecutor";
    public static ActionExecutor sActionExecutor = null;

    public static ActionExecutor getInstance() {
        if (sActionExecutor == null) {
            sActionExecutor = new ActionExecutor();
        }
        return sActionExecutor;
    }


    public void doActions(ArrayList<Action> actions) {
        Trace.beginSection("doActions:" + actions.size());
        // All executors are resolved first, under the lock; an action whose name has no executor
        // is logged and dropped.
        ArrayList<Pair<IExecutor, Action>> exeActions = new ArrayList<>(actions.size());
        synchronized (ToolBoxMap.sAllExecutor) {
            for (int i = 0; i < actions.size(); i++) {
                Action action = actions.get(i);
                IExecutor executor = ToolBoxMap.sAllExecutor.get(action.getActionName());
                if (executor != null) {
                    exeActions.add(Pair.create(executor, action));
                } else {
                    CamLog.e(TAG, "fail, executor not found action name : " + action.getActionName());
                }
            }
        }
        Trace.beginSection("doAction");
        for (Pair<IExecutor, Action> pair : exeActions) {
            try {
                pair.first.doAction(pair.second);
                pair.first.addStatistics("DoAction");
            } catch (Exception e) {
                if (pair.first != null) {
                    pair.first.addStatistics("Execption");
                }
                e.printStackTrace();
            }
        }
        exeActions.clear();
        Trace.endSection();

        // finish goes to every executor in the map, not just those that ran an action. The set
        // keeps one entry per executor, e.g. X registered under "a" and "b" plus Y gives one
        // X.finish and one Y.finish.
        HashSet<IExecutor> executors = new HashSet<>();
        synchronized (ToolBoxMap.sAllExecutor) {
            for (IExecutor e : ToolBoxMap.sAllExecutor.values()) {
                if (executors.contains(e)) {
                    continue;
                }
                executors.add(e);
            }
        }

        Trace.beginSection("finish");
        for (IExecutor exe : executors) {
            try {
                exe.finish();
                exe.addStatistics("Finish");
            } catch (Exception e) {
                if (exe != null) {
                    exe.addStatistics("Execption");
                }
                e.printStackTrace();
            }
        }
        Trace.endSection();
        executors.clear();
        // Closes the outer doActions section; the inner doAction and finish sections were closed
        // above.
        Trace.endSection();
    }
}
