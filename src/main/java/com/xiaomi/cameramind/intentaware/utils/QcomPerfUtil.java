/*
 * Passes perf boost requests to the perf HAL, looking the service up on each call and returning -1
 * without calling it when it is absent.
 */
package com.xiaomi.cameramind.intentaware.utils;

import com.xiaomi.cameramind.CamLog;

import java.util.ArrayList;

import vendor.qti.hardware.perf.IPerf;

/**
 * Hands perf lock requests (opcode/value pairs) to the device's perf HAL.
 */
public class QcomPerfUtil {
    private static final String TAG = "QcomPerfUtil";

    /**
     * Returns the lock handle (>= 0), or a negative value when the HAL is missing or refuses.
     */
    public int perfLockAcquire(int[] opcodeValuePairs) {
        IPerf perf = IPerf.getService();
        if (perf == null || opcodeValuePairs == null) {
            CamLog.w(TAG, "perfLockAcquire: no perf service or no values");
            return -1;
        }
        // The HAL takes a list of boxed Integers, so the flat opcode, value, opcode, value array
        // is copied over in order.
        ArrayList<Integer> boosts = new ArrayList<>(opcodeValuePairs.length);
        for (int value : opcodeValuePairs) {
            boosts.add(value);
        }
        // Duration 0 holds the lock until it is released.
        return perf.perfLockAcquire(0, boosts);
    }

    public int perfLockReleaseHandler(int handle) {
        IPerf perf = IPerf.getService();
        if (perf == null) {
            CamLog.w(TAG, "perfLockReleaseHandler: no perf service");
            return -1;
        }
        // The handle is one returned by perfLockAcquire, and the HAL's own result is passed
        // straight back.
        return perf.perfLockRelease(handle);
    }
}
