/*
 * Watches battery broadcasts and makes the current level and charging state available to rule
 * matching. The constructor registers a receiver that is delivered on the IntentAwareThread
 * handler. The receiver stores the level and charging flag, and asks PolicyEngine to re-adjust
 * only when charging flips or the level moves into a different threshold band. The bands come from
 * the BatteryLevelAttr bounds gathered during rule parsing: onStartParse clears them and
 * onTagTakePosition adds them from each Case tag. match then compares the stored values against
 * level and charging attributes.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BatteryChargingAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BatteryLevelAttr;
import com.xiaomi.cameramind.intentaware.utils.IntegerThreshold;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Case;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BatteryMonitor extends BaseMonitor {
    private static final String TAG                   = "BatteryMonitor";
    /**
     * Stays -1 until the first battery-changed broadcast, and match rejects every level attribute
     * while it is negative.
     */
    private AtomicInteger       mBatteryLevel         = new AtomicInteger(-1);
    private AtomicBoolean       mCharging             = new AtomicBoolean(false);
    private IntegerThreshold    mBatteryLevelThresholds = new IntegerThreshold();
    /**
     * The band index seen on the last broadcast. The receiver compares each new getScopeIndex
     * result with it to detect band changes.
     */
    private int                 mLastBatteryLevelIndex = -1;


    BroadcastReceiver           mBatteryReceiver      = new BroadcastReceiver() {
                                                          @Override
                                                          public void onReceive(Context context, Intent intent) {
                                                              String action = intent.getAction();
                                                              // Power connected/disconnected and battery low/okay
                                                              // are in the filter, but only battery-changed is
                                                              // processed, so the other actions neither adjust
                                                              // policy nor count statistics.
                                                              if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                                                                  // Are we charging / charged?
                                                                  int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                                                  // A full battery counts as charging, so a plugged-in
                                                                  // device at 100% still reports charging.
                                                                  boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                                                          status == BatteryManager.BATTERY_STATUS_FULL;

                                                                  // How are we charging?
                                                                  int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                                                                  boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
                                                                  boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
                                                                  boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
                                                                  int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                                                  int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                                                  // The percentage is used only for logging, while the
                                                                  // raw level is what gets stored. For example, level
                                                                  // 45 with scale 100 logs 45.0.
                                                                  float batteryPct = level * 100 / (float) scale;

                                                                  boolean needUpdate = false;

                                                                  // The level is stored before any change check, so
                                                                  // match always sees the newest value even when no
                                                                  // adjust is triggered.
                                                                  mBatteryLevel.set(level);
                                                                  // With no thresholds parsed, level changes alone
                                                                  // never trigger adjust; only a charging flip does.
                                                                  if (mBatteryLevelThresholds.size() > 0) {
                                                                      int index = mBatteryLevelThresholds.getScopeIndex(level);
                                                                      if (index != mLastBatteryLevelIndex) {
                                                                          needUpdate = true;
                                                                          mLastBatteryLevelIndex = index;
                                                                      }
                                                                  }

                                                                  // getAndSet swaps the flag and returns the old value
                                                                  // in one atomic step. Because the flag starts false,
                                                                  // the first broadcast received while charging
                                                                  // triggers an update.
                                                                  if (mCharging.getAndSet(isCharging) != isCharging) {
                                                                      needUpdate = true;
                                                                  }

                                                                  if (needUpdate) {
                                                                      CamLog.i(TAG, "status : " + status + ", isCharging : " + isCharging);
                                                                      CamLog.i(TAG, "chargePlug : " + chargePlug + ", usbCharge : " + usbCharge + ", acCharge : " + acCharge + ", wirelessCharge : " + wirelessCharge);
                                                                      CamLog.i(TAG, "level : " + level + ", batteryPct : " + batteryPct);
                                                                      // The policy key carries the new state, for example
                                                                      // "batteryChange#true#80".
                                                                      PolicyEngine.getInstance().adjust("batteryChange#" + isCharging + "#" + level);
                                                                  }

                                                                  // Counted for every battery-changed broadcast,
                                                                  // whether or not adjust ran.
                                                                  addStatistics("DataUpdate");
                                                              }
                                                          }
                                                      };

    public BatteryMonitor() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        // Passing the IntentAwareThread handler makes onReceive run on that thread instead of the
        // main thread.
        CameraMindApplication.getContext().registerReceiver(mBatteryReceiver, filter, null, IntentAwareThread.getHandler());
    }

    @Override
    public void onStartParse() {
        // Thresholds are cleared at the start of each parse so bounds from the previous rule set
        // do not carry over into the new bands.
        mBatteryLevelThresholds.clear();
    }

    @Override
    public void onTagTakePosition(XmlTag tag) {
        if (tag == null) {
            return;
        }
        // Only Case tags contribute battery bounds; other tags and null are ignored.
        if (!(tag instanceof Case)) {
            return;
        }
        ArrayList<Attr> attrs = tag.getAttrs();
        if (attrs != null && attrs.size() > 0) {
            for (int i = 0; i < attrs.size(); i++) {
                Attr attr = attrs.get(i);
                onAttr(attr);
            }
        }
    }

    private void onAttr(Attr attr) {
        if (attr instanceof BatteryLevelAttr) {
            BatteryLevelAttr batteryLevelTemp = (BatteryLevelAttr) attr;
            // Both bounds become thresholds, so an attr of 20..80 adds 20 and 80, and an open
            // bound adds its -1 value.
            mBatteryLevelThresholds.addThreshold(batteryLevelTemp.getMin());
            mBatteryLevelThresholds.addThreshold(batteryLevelTemp.getMax());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The receiver registered in the constructor is removed here, after the base class has
        // unregistered the instance from the event bus.
        CameraMindApplication.getContext().unregisterReceiver(mBatteryReceiver);
    }

    @Override
    public boolean match(Attr attr) {
        if (attr instanceof BatteryLevelAttr) {
            BatteryLevelAttr batteryLevelAttr = (BatteryLevelAttr) attr;
            boolean match = false;
            int batteryLevel = -1;
            if (mBatteryLevel.get() < 0) {
                return false;
            }
            batteryLevel = mBatteryLevel.get();
            // Half-open range with min inclusive and max exclusive, where -1 on either side means
            // unbounded. For min 20 and max 80, level 20 matches but 80 does not. For min -1 and
            // max 15, level 10 matches.
            match = (batteryLevelAttr.getMin() <= batteryLevel || batteryLevelAttr.getMin() == -1) && (batteryLevel < batteryLevelAttr.getMax() || batteryLevelAttr.getMax() == -1);
            if (match) {
                CamLog.i(TAG, "batteryLevel match");
            }
            return match;
        } else if (attr instanceof BatteryChargingAttr) {
            BatteryChargingAttr batteryChargingAttr = (BatteryChargingAttr) attr;
            // A charging value of 1 expects the device to be charging; any other value expects it
            // not to be.
            boolean match = (batteryChargingAttr.getCharging() == 1) == mCharging.get();
            return match;
        }

        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        // The atomics print their current values.
        pw.println("        BatteryLevel:      " + mBatteryLevel);
        pw.println("        Charging:         " + mCharging);
    }
}
