/*
 * Watches the gyroscope and keeps a moving/still flag that policy conditions can test. A setting
 * message registers or unregisters this listener, and readings are delivered on the
 * IntentAwareThread handler. Each reading is compared with the previous one on all three axes to
 * move a stay counter between 0 and 8. The device counts as still only when the counter reaches 8.
 * Each change of the flag is recorded in statistics and reported to PolicyEngine.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MotionStateAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class MotionStateMonitor extends BaseMonitor implements SensorEventListener{
    private final static String TAG = "MotionMonitor";

    private static final float ENTER_THRESHOLD = (float)0.009; //≈0.5°/s < 1° / s
    private static final float QUIT_THRESHOLD = (float)0.150;  // ≈8.6°/s

    private boolean mIsInited = false;
    /**
     * Steadiness counter kept in 0..mEnterCnt: still readings raise it, small movements lower it
     * and large movements clear it.
     */
    private int mStayCount = 0;
    /**
     * Counter value that must be reached before the device counts as still.
     */
    private final int mEnterCnt = 8;
    private final int mQuitCnt =  8;
    private AtomicBoolean mIsMoving = new AtomicBoolean(false);
    /**
     * Flag as last reported to PolicyEngine, used to detect changes.
     */
    private AtomicBoolean mLastIsMoving = new AtomicBoolean(false);
    /**
     * Previous reading on each axis. These are zero after resetData, so the first reading after a
     * restart is compared against zero.
     */
    private float lastX, lastY, lastZ;
    private SensorManager sensorManager;
    private Sensor gyroscopeSensor;
    private AtomicBoolean mWork = new AtomicBoolean(false);


    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage message) {
        if (message.what == EventMessage.EventWhat.WHAT_FUNCTION_SWITCH_CHANGE && "motionStateMonitorSetting".equals(message.name)) {
            // enable defaults to 0, so a message without it turns monitoring off.
            final boolean newWork = message.getInt("enable", 0) != 0;
            // The listener is registered or unregistered only on a real change, so repeating a
            // setting does not register it twice.
            if (mWork.getAndSet(newWork) != newWork) {
                CamLog.i(TAG, "New work state : " + newWork);
                if (newWork) {
                    register();
                } else {
                    unregister();
                    resetData();
                }
            }
            // The message is marked as used whether or not the state changed.
            message.markUnUse();
            return true;
        }
        return false;
    }

    private void resetData() {
        lastZ = 0;
        lastY = 0;
        lastX = 0;
        mStayCount = 0;
        // The flag restarts as moving, so after enabling again it takes mEnterCnt still readings
        // before it reports still.
        mIsMoving.set(true);
    }

    private void unregister() {
        CamLog.i(TAG,"do unregister()");
        if (sensorManager != null && gyroscopeSensor != null) {
            sensorManager.unregisterListener(this, gyroscopeSensor);
        }
    }

    private void register() {
        CamLog.i(TAG,"do register()");
        if (sensorManager == null) {
            sensorManager = (SensorManager) CameraMindApplication.getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }

        if (gyroscopeSensor == null) {
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }

        if (gyroscopeSensor != null) {
            // The sampling period is given in microseconds, so readings arrive about every 0.7 s,
            // delivered on the IntentAwareThread handler.
            sensorManager.registerListener(this, gyroscopeSensor, 700000, IntentAwareThread.getHandler());
        }
    }

    @Override
    public boolean match(Attr attr) {
        if (!(attr instanceof MotionStateAttr)) {
            return false;
        }

        if (!mWork.get()) {
            return false;
        }

        MotionStateAttr motionStateAttr = (MotionStateAttr) attr;
        // condition true asks for moving and false asks for still; the attribute matches when it
        // agrees with the current flag.
        boolean condition = motionStateAttr.getCondition();
        if (mIsMoving.get() && condition) {
            return true;
        } else if (!mIsMoving.get() && !condition){
            return true;
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        CamLog.d(TAG,"onSensorChanged x : " + x + ", y : " + y + ", z : " + z);

        // The thresholds test the change since the previous reading, not the raw rate.
        float deltaX = Math.abs(x - lastX);
        float deltaY = Math.abs(y - lastY);
        float deltaZ = Math.abs(z - lastZ);

        // Example from a counter of 0: eight readings with every delta at or below ENTER_THRESHOLD
        // raise it to 8, and the flag turns still. One later reading with a delta between the two
        // thresholds drops it to 7, and the flag turns moving. Any delta at or above
        // QUIT_THRESHOLD clears it to 0.
        if (deltaX <= ENTER_THRESHOLD && deltaY <= ENTER_THRESHOLD && deltaZ <= ENTER_THRESHOLD) {
            if (mStayCount < mEnterCnt) {
                ++ mStayCount;
            } else {
                mStayCount = mEnterCnt;
            }
        } else if (deltaX >= QUIT_THRESHOLD || deltaY >= QUIT_THRESHOLD
            || deltaZ >= QUIT_THRESHOLD) {
            mStayCount = 0;
        } else {
            if (mStayCount > 0) {
                -- mStayCount;
            } else {
                mStayCount = 0;
            }
        }

        if (!mIsMoving.get()) {
            mIsMoving.set((mStayCount < mEnterCnt) ? true : false);
        } else {
            mIsMoving.set((mStayCount < mEnterCnt) ? true : false);
        }

        // Only changes are reported, so PolicyEngine gets one adjust call per transition, with
        // "#true" or "#false" appended.
        if (mIsMoving.get() != mLastIsMoving.get()) {
            CamLog.d(TAG," Moving StatusChange: from " + mLastIsMoving.get() + " to "
                    + mIsMoving.get());
            addStatistics("DataUpdate");
            mLastIsMoving.set(mIsMoving.get());
            PolicyEngine.getInstance().adjust("MotionStateChanging#" + mIsMoving.get());
        }

        // Stored last so that the next reading's deltas are measured from this one.
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);

        pw.println("        mIsMoving : " + mIsMoving.get() );
        pw.println("        lastX : " + lastX + " lastY:" + lastY + " lastZ:"+lastZ );
    }
}
