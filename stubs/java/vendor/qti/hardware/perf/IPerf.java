/*
 * Stand-in for the device's perf HAL (the vendor service behind perf locks). It grants a handle
 * for each lock request of opcode/value pairs, holds the granted locks until they are released,
 * and lets a caller see what it holds. It applies nothing to the CPU.
 */
package vendor.qti.hardware.perf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class IPerf {
    private static final IPerf sService = new IPerf();

    private final LinkedHashMap<Integer, int[]> mHeld = new LinkedHashMap<>();
    private int mNextHandle = 1;

    public static IPerf getService() {
        return sService;
    }

    /** Answers a new handle, or -1 for a list that is empty or not made of pairs. */
    public synchronized int perfLockAcquire(int duration, ArrayList<Integer> boostsList) {
        if (boostsList == null || boostsList.isEmpty() || boostsList.size() % 2 != 0) {
            return -1;
        }
        int handle = mNextHandle++;
        mHeld.put(handle, boostsList.stream().mapToInt(Integer::intValue).toArray());
        return handle;
    }

    /** Answers 0 when the handle was held, -1 otherwise. */
    public synchronized int perfLockRelease(int handle) {
        return mHeld.remove(handle) != null ? 0 : -1;
    }

    /** The locks held now, by handle. */
    public synchronized Map<Integer, int[]> getHeldLocks() {
        LinkedHashMap<Integer, int[]> copy = new LinkedHashMap<>();
        for (Map.Entry<Integer, int[]> entry : mHeld.entrySet()) {
            copy.put(entry.getKey(), Arrays.copyOf(entry.getValue(), entry.getValue().length));
        }
        return Collections.unmodifiableMap(copy);
    }
}
