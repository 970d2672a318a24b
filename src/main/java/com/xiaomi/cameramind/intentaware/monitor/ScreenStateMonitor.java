/*
 * Tracks whether the screen is on so policy attributes can test for it. The constructor seeds the
 * flag from the default display's state and registers a receiver for screen-off, screen-on and
 * user-present broadcasts. The receiver updates the flag, notifies the cloud manager and asks the
 * policy engine to adjust, while match only reads the flag.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.cloud.CloudManager;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.monitor.attrs.ScreenStateAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;

public class ScreenStateMonitor extends BaseMonitor {
    private static final String TAG = "ScreenStateMonitor";
    private boolean isScreenOn = true;

    private ScreenReceiver screenReceiver;


    public ScreenStateMonitor() {
        WindowManager wm = (WindowManager) CameraMindApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenState = display.getState();
        // Display.STATE_UNKNOWN lies below STATE_OFF, so an unknown display state also starts as
        // off.
        if (screenState > Display.STATE_OFF) { // any state above STATE_OFF counts as on
            isScreenOn = true;
        } else {
            isScreenOn = false;
        }

        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        CameraMindApplication.getContext().registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onEndParsed() {
        CamLog.i(TAG, "onEndParsed ");
    }

    /**
     * A positive condition state asks for the screen to be on, and zero or a negative value asks
     * for off; any other attribute type never matches.
     */
    @Override
    public boolean match(Attr attr) {
        if (!(attr instanceof ScreenStateAttr)) return false;

        ScreenStateAttr screenStateAttr = (ScreenStateAttr) attr;
        if (screenStateAttr.getConditionState() > 0) {
            if (isScreenOn) {
                return true;
            }
        } else if (screenStateAttr.getConditionState() <= 0) {
            if (!isScreenOn) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        isScreenOn : " + isScreenOn);
    }

    /**
     * Registered without a handler, so onReceive runs on the app's main thread. The flag is set
     * before adjust is called, so match already reports the new state when the policy engine
     * re-evaluates. User-present only notifies the cloud manager and leaves the flag and the
     * policies untouched.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;

            CamLog.i(TAG, "ACTION : " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                CamLog.d("ScreenReceiver", "Screen is OFF");
                isScreenOn = false;
                CloudManager.getInstance().notifyScreenOff();
                addStatistics("DataUpdate");
                PolicyEngine.getInstance().adjust("screenOff");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                CamLog.d("ScreenReceiver", "Screen is ON");
                isScreenOn = true;
                CloudManager.getInstance().notifyScreenOn();
                addStatistics("DataUpdate");
                PolicyEngine.getInstance().adjust("screenOn");
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                CloudManager.getInstance().notifyUserPresent();
            }
        }
    }
}
