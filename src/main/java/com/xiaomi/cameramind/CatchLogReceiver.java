/*
 * Tracks whether a bug report is in progress by listening for secret-code broadcasts. A broadcast
 * that matches the action, code and caller sets or clears a shared flag that BugReportStart
 * exposes, then asks PolicyEngine to re-evaluate with "catchlogchange".
 */
package com.xiaomi.cameramind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.cameramind.intentaware.PolicyEngine;

import java.util.concurrent.atomic.AtomicBoolean;

public class CatchLogReceiver extends BroadcastReceiver {

    private static String TAG = CatchLogReceiver.class.getSimpleName();

    /**
     * Static so the flag outlives the receiver object, which can be a new instance for each
     * broadcast.
     */
    private static AtomicBoolean mBugReportStart = new AtomicBoolean(false);

    public static boolean BugReportStart() {
        return mBugReportStart.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String SECRET_CODE_ACTION_NAME = "android.provider.Telephony.SECRET_CODE";
        String MIUI_BREPORT_CALLER = "miuibugreport";
        String CAM_MAGIC_NUMBER = "999999";
        String KEY_EXTRA_ACTION = "extra_action";
        String KEY_EXTRA_CALLER = "extra_caller";
        String ACTION_START = "start";
        String action = intent.getAction();
        // The secret code is taken from the host part of the intent's data URI.
        String magicCode = intent.getData().getHost();

        if (SECRET_CODE_ACTION_NAME.equals(action) &&
                CAM_MAGIC_NUMBER.equals(magicCode) &&
                MIUI_BREPORT_CALLER.equals(intent.getStringExtra(KEY_EXTRA_CALLER))) {
            // Any extra_action other than "start", including a missing one, clears the flag.
            if (ACTION_START.equals(intent.getStringExtra(KEY_EXTRA_ACTION))) {
                /** start bugreport */
                mBugReportStart.set(true);
            } else {
                /** end bugreport */
                mBugReportStart.set(false);
            }
            // Runs on every matching broadcast, even when the flag did not change.
            PolicyEngine.getInstance().adjust("catchlogchange");
        }
    }
}
