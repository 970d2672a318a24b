/*
 * Receives broadcasts and logs each action, then handles two of them: a dump request, which logs
 * the calling uid and pid and passes "dump" to a helper that logs them again with the command, and
 * a policy action, whose "path" extra is only logged.
 */
package com.xiaomi.cameramind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

public class DebugReceiver extends BroadcastReceiver {

    private static final String TAG = DebugReceiver.class.getSimpleName();
    private static final boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        Log.i(TAG, "DebugReceiver action:" + action);

        if ("camdaemon.debug.action.dump".equals(action)) {
            int uid = Binder.getCallingUid();
            int pid = Binder.getCallingPid();
            CamLog.i(TAG, "Notify from " + uid + ":" + pid + " dump.");
            sendDumpMsg("dump");
        } else if ("camdaemon.policy".equals(action)) {
            // Both checks are needed: getExtras can return null when the intent carries no extras,
            // and a missing key is skipped without logging.
            if (bundle != null && bundle.containsKey("path")) {
                String file = bundle.getString("path");
                CamLog.i(TAG, "update policy:" + file);
            }
        }
    }

    private void sendDumpMsg(String cmd) {
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();

        CamLog.i(TAG, "cmd from " + uid + ":" + pid + " cmd = " + cmd);
    }
}
