/*
 * Wraps one cloud task JSON and routes it by its what field to a shared TaskProcess from a fixed
 * registry; unknown kinds get no process and report failure. Two tasks are equal when their JSON
 * text is identical.
 */
package com.xiaomi.cameramind.cloud;

import com.xiaomi.cameramind.CamLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Task {
    private static final String TAG = "Task";
    /**
     * One instance per kind is shared by every Task, so a process must not keep per-task state.
     */
    private static final Map<String, TaskProcess> TASK_PROCESS = new HashMap<>();

    static {
        TASK_PROCESS.put("overlay", new OverlayTaskProcess());
        TASK_PROCESS.put("clear_overlay", new ClearOverlayTaskProcess());
        TASK_PROCESS.put("cammind_policy", new CameraMindPolicyTaskProcess());
    }

    private final JSONObject mData;
    private final TaskProcess mTaskProcess;
    /**
     * Cached JSON text used by hashCode and equals; it is filled on first use and is not refreshed
     * if mData changes afterwards.
     */
    private String mContent;

    public Task(JSONObject data) {
        mData = data;
        String what = mData.optString("what", "unknown");
        // A missing or unregistered what value leaves this null, and every method below then falls
        // back to failure or false.
        mTaskProcess = TASK_PROCESS.get(what);
        if (mTaskProcess == null) {
            CamLog.w(TAG, "what : " + what + " not find process.");
        }
    }

    public boolean processed(ThreadLocal<String> message) {
        if (mTaskProcess != null) {
            return mTaskProcess.processed(mData, message);
        } else {
            message.set("Not Supported.");
        }
        return false;
    }

    public boolean isNeedRestartCameraProvider() {
        if (mTaskProcess != null) {
            return mTaskProcess.isNeedRestartCameraProvider();
        }
        return false;
    }

    public boolean isNeedNetwork() {
        if (mTaskProcess != null) {
            return mTaskProcess.isNeedNetwork();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (mContent != null) {
            return mContent.hashCode();
        }
        if (mData != null) {
            mContent = mData.toString();
            return mContent.hashCode();
        }
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj.getClass() == Task.class) {
            Task other = (Task) obj;
            if (mContent == null) {
                mContent = mData.toString();
            }
            if (other.mContent == null) {
                other.mContent = other.mData.toString();
            }
            // A plain text comparison, so the same entries serialized in a different order do not
            // count as equal.
            return other.mContent.equals(mContent);
        }

        return false;
    }
}
