/*
 * Stand-in for the vendor framework's miui.app.MiuiFreeFormManager, which only the device's
 * framework carries. It holds the free-form windows that the window manager would report and calls
 * the registered callbacks when they change; setFreeFormStacks plays the window manager's part.
 */
package miui.app;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiuiFreeFormManager {
    private static final CopyOnWriteArrayList<IFreeformCallback> sCallbacks = new CopyOnWriteArrayList<>();
    private static final ArrayList<MiuiFreeFormStackInfo> sStacks = new ArrayList<>();

    public static class MiuiFreeFormStackInfo {
        public int windowState;
        public String packageName;
        public boolean inPinMode;
        public int userId;

        public MiuiFreeFormStackInfo(int windowState, String packageName, boolean inPinMode, int userId) {
            this.windowState = windowState;
            this.packageName = packageName;
            this.inPinMode = inPinMode;
            this.userId = userId;
        }
    }

    public static void registerFreeformCallback(IFreeformCallback callback) {
        sCallbacks.addIfAbsent(callback);
    }

    /** displayId -1 answers the windows of every display; this stand-in knows only one. */
    public static List<MiuiFreeFormStackInfo> getAllFreeFormStackInfosOnDisplay(int displayId) {
        synchronized (sStacks) {
            return new ArrayList<>(sStacks);
        }
    }

    /** Replaces the free-form windows and tells every callback of the change {@code action}. */
    public static void setFreeFormStacks(int action, List<MiuiFreeFormStackInfo> stacks) throws RemoteException {
        synchronized (sStacks) {
            sStacks.clear();
            sStacks.addAll(stacks);
        }
        MiuiFreeFormStackInfo changed = stacks.isEmpty() ? null : stacks.get(stacks.size() - 1);
        for (IFreeformCallback callback : sCallbacks) {
            callback.dispatchFreeFormStackModeChanged(action, changed);
        }
    }
}
