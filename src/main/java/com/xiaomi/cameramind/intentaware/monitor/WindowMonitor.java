/*
 * Keeps a live picture of on-screen windows and freeform window stacks, and answers policy
 * attribute checks against that picture. Window show and hide socket messages fill a map of
 * windows keyed by id. The freeform callback and the constructor rebuild the freeform list and
 * publish it to InfoCollector. Each change is reported to PolicyEngine.adjust as a "#"-joined tag.
 * match() first tests the window or freeform entry remembered from an earlier hit in the same
 * case, then scans and remembers a new hit, until onCaseMatchEnd clears both; configuration events
 * refresh the screen size used to clip window areas.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.WhatDefine;
import com.xiaomi.cameramind.intentaware.bean.FreeFormData;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FreeFormPackageNameAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FreeFormWindowStateAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowAreaAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowPackageNameAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowTitleAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.WindowTypeAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;

/**
 * 表示窗口管理的监听类
 */
public class WindowMonitor extends BaseMonitor {

    /**
     * Mode codes compared with the freeFormMode passed to the callback; values with no case there,
     * such as 13, 16 and 17, cause no work.
     */
    public static final int ACTION_FULLSCREEN_TO_FREEFORM = 0;
    public static final int ACTION_FULLSCREEN_TO_MINIFREEFORM = 1;
    public static final int ACTION_FREEFORM_TO_MINIFREEFORM = 2;
    public static final int ACTION_FREEFORM_TO_FULLSCREEN = 3;
    public static final int ACTION_MINIFREEFORM_TO_FREEFORM = 4;
    public static final int ACTION_MINIFREEFORM_TO_FULLSCREEN = 5;
    public static final int ACTION_FREEFORM_START_RESIZE = 6;
    public static final int ACTION_FREEFORM_END_RESIZE = 7;
    public static final int ACTION_FREEFORM_UPDATE_CAPTION_VISIBILITY = 8;
    public static final int ACTION_FREEFORM_PINED = 9;
    public static final int ACTION_MINIFREEFORM_PINED = 10;
    public static final int ACTION_FREEFORM_UNPINED = 11;
    public static final int ACTION_MINI_FREEFORM_UNPINED = 12;
    public static final int ACTION_REMOVE_FLOATING_PIN_WINDOW = 13;

    public static final int ACTION_MINIFREEFORM_PINED_TO_FREEFORM_PINED = 14;
    public static final int ACTION_FREEFORM_PINED_TO_MINIFREEFORM_PINED = 15;

    public static final int ACTION_NORMAL_PIN_TO_FULLSCREEN = 16;
    public static final int ACTION_MINI_PIN_TO_FULLSCREEN = 17;

    public static final int ACTION_FREEFORM_TO_ELUDE = 18;
    public static final int ACTION_ELUDE_TO_FREEFORM = 19;
    public static final int ACTION_FREEFORM_TO_FRONT = 20;
    public static final int ACTION_FREEFORM_TO_APPEAR = 21;

    private static final String TAG = "WindowMonitor";

    /**
     * One entry per window id, replaced when the same id is shown again; every read and write
     * locks on this map, because socket events and match() can run on different threads.
     */
    private final SparseArray<WindowData> mWindowDatas = new SparseArray<>();
    /**
     * Cleared and refilled by each updateFreeFormWindows call rather than patched; the same list
     * instance is handed to InfoCollector, and all access locks on it.
     */
    private final List<FreeFormData> mFreeFormDatas = new ArrayList<>();
    /**
     * Window that satisfied an earlier window attribute in the current case; while set, later
     * window attributes are tested against it alone, so all window attributes of one case must
     * hold for the same window.
     */
    private WindowData mLastWindowData;
    private FreeFormData mLastFreeFormData;

    /**
     * Fallback values that the constructor overwrites at once; volatile because configuration
     * events write them while match() reads them through calcWindowArea.
     */
    private volatile int mScreenWidth = 1080;
    private volatile int mScreenHeight = 2400;
    private volatile int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Reads the screen bounds and orientation, registers the freeform callback, and then takes a
     * first freeform snapshot so the list is filled before any mode change arrives; the mCallback
     * field initializer has already run when the constructor body registers it.
     */
    public WindowMonitor() {
        WindowManager windowManager = (WindowManager) CameraMindApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
        Rect bound = windowMetrics.getBounds();
        mScreenWidth = bound.width();
        mScreenHeight = bound.height();
        mScreenOrientation = CameraMindApplication.getContext().getResources().getConfiguration().orientation;
        CamLog.i(TAG, "screenWidth : " + mScreenWidth + ", screenHeight : " + mScreenHeight + ", orientation : " + mScreenOrientation);
        MiuiFreeFormManager.registerFreeformCallback(mCallback);
        updateFreeFormWindows();
    }

    /**
     * Binder callback that may run on a binder thread, which is one reason updateFreeFormWindows
     * locks mFreeFormDatas.
     */
    private IFreeformCallback mCallback = new IFreeformCallback.Stub() {
        @Override
        public void dispatchFreeFormStackModeChanged(int freeFormMode, MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo) throws RemoteException {
            CamLog.i(TAG, "dispatchFreeFormStackModeChanged action : " + freeFormMode);
            switch (freeFormMode) {
                // Modes that add, remove or pin a stack lead to a full re-query of all freeform
                // stacks and a "FreeFormChange" adjustment.
                case ACTION_FULLSCREEN_TO_FREEFORM:
                case ACTION_FULLSCREEN_TO_MINIFREEFORM:
                case ACTION_FREEFORM_TO_MINIFREEFORM:
                case ACTION_FREEFORM_TO_FULLSCREEN:
                case ACTION_MINIFREEFORM_TO_FREEFORM:
                case ACTION_MINIFREEFORM_TO_FULLSCREEN:
                case ACTION_FREEFORM_PINED:
                case ACTION_MINIFREEFORM_PINED:
                case ACTION_FREEFORM_UNPINED:
                case ACTION_MINI_FREEFORM_UNPINED:
                    updateFreeFormWindows();
                    break;

                // Accepted but not acted on, so the freeform list and policies stay as they were.
                case ACTION_FREEFORM_START_RESIZE:
                case ACTION_FREEFORM_END_RESIZE:
                case ACTION_FREEFORM_UPDATE_CAPTION_VISIBILITY:
                case ACTION_ELUDE_TO_FREEFORM:
                case ACTION_FREEFORM_TO_ELUDE:
                case ACTION_FREEFORM_PINED_TO_MINIFREEFORM_PINED:
                case ACTION_MINIFREEFORM_PINED_TO_FREEFORM_PINED:
                case ACTION_FREEFORM_TO_FRONT:
                case ACTION_FREEFORM_TO_APPEAR:
                    break;
            }
        }
    };

    /**
     * Returns whether the current state satisfies one attribute. Window attributes use
     * mLastWindowData and freeform attributes use mLastFreeFormData when set; otherwise the
     * matching collection is scanned and the first hit is remembered for the rest of the case.
     */
    @Override
    public boolean match(Attr attr) {
        if (mLastWindowData != null) {
            if (attr instanceof WindowAreaAttr) {
                WindowAreaAttr windowAreaAttr = (WindowAreaAttr) attr;
                int min = windowAreaAttr.getMin();
                int max = windowAreaAttr.getMax();
                // Area is the part of the window inside the current screen, so a half off-screen
                // window counts only its visible part.
                int area = calcWindowArea(mLastWindowData);
                // A max of -1 means no upper bound; for example min 100000 and area 250000 passes
                // with max -1, while max 200000 fails it because the range is [min, max).
                if (-1 == max && area >= min) {
                    return true;
                }
                return area >= min && area < max;
            } else if (attr instanceof WindowPackageNameAttr) {
                WindowPackageNameAttr windowPackageNameAttr = (WindowPackageNameAttr) attr;
                // Package name and title default to an empty string when the socket payload lacks
                // them, so an empty attribute value would match such windows.
                if (mLastWindowData.packageName.equals(windowPackageNameAttr.getPackageName())) {
                    return true;
                }
                return false;
            } else if (attr instanceof WindowTitleAttr) {
                WindowTitleAttr windowTitleAttr = (WindowTitleAttr) attr;
                if (mLastWindowData.title.equals(windowTitleAttr.getTitle())) {
                    return true;
                }
                return false;
            } else if (attr instanceof WindowTypeAttr) {
                WindowTypeAttr windowTypeAttr = (WindowTypeAttr) attr;
                return mLastWindowData.type == windowTypeAttr.getType();
            }
        }
        // Also reached when a window is remembered but the attribute is a freeform one, or when no
        // window attribute branch returned.
        if (mLastFreeFormData != null) {
            if (attr instanceof FreeFormPackageNameAttr) {
                FreeFormPackageNameAttr freeFormPackageNameAttr = (FreeFormPackageNameAttr) attr;
                if (mLastFreeFormData.getPackageName().equals(freeFormPackageNameAttr.getPackageName())) {
                    return true;
                }
                return false;
            } else if (attr instanceof FreeFormWindowStateAttr) {
                FreeFormWindowStateAttr freeFormWindowStateAttr = (FreeFormWindowStateAttr) attr;
                Set<Integer> windowStates = freeFormWindowStateAttr.getWindowStates();
                return windowStates.contains(mLastFreeFormData.getWindowState());
            }

        }
        // Scans in ascending id order, because SparseArray keeps its keys sorted; the first window
        // that satisfies the attribute becomes mLastWindowData.
        synchronized (mWindowDatas) {
            for (int i = 0; i < mWindowDatas.size(); i++) {
                WindowData windowData = mWindowDatas.valueAt(i);
                if (attr instanceof WindowAreaAttr) {
                    WindowAreaAttr windowAreaAttr = (WindowAreaAttr) attr;

                    int min = windowAreaAttr.getMin();
                    int max = windowAreaAttr.getMax();
                    int area = calcWindowArea(windowData);
                    if (-1 == max && area >= min) {
                        mLastWindowData = windowData;
                        return true;
                    }
                    if (area >= min && area < max) {
                        mLastWindowData = windowData;
                        return true;
                    }
                } else if (attr instanceof WindowPackageNameAttr) {
                    WindowPackageNameAttr windowPackageNameAttr = (WindowPackageNameAttr) attr;
                    if (windowData.packageName.equals(windowPackageNameAttr.getPackageName())) {
                        mLastWindowData = windowData;
                        return true;
                    }
                } else if (attr instanceof WindowTitleAttr) {
                    WindowTitleAttr windowTitleAttr = (WindowTitleAttr) attr;
                    if (windowData.title.equals(windowTitleAttr.getTitle())) {
                        mLastWindowData = windowData;
                        return true;
                    }
                } else if (attr instanceof WindowTypeAttr) {
                    WindowTypeAttr windowTypeAttr = (WindowTypeAttr) attr;
                    if (windowData.type == windowTypeAttr.getType()) {
                        mLastWindowData = windowData;
                        return true;
                    }
                }
            }
        }
        synchronized (mFreeFormDatas) {
            // Free form attributes are decided by the first free form window only
            for (FreeFormData freeFormData : mFreeFormDatas) {
                // A package-name miss on the first entry returns false at once, so later entries
                // are never checked.
                if (attr instanceof FreeFormPackageNameAttr) {
                    FreeFormPackageNameAttr freeFormPackageNameAttr = (FreeFormPackageNameAttr) attr;
                    if (freeFormData.getPackageName().equals(freeFormPackageNameAttr.getPackageName())) {
                        mLastFreeFormData = freeFormData;
                        return true;
                    }
                    return false;
                } else if (attr instanceof FreeFormWindowStateAttr) {
                    FreeFormWindowStateAttr freeFormWindowStateAttr = (FreeFormWindowStateAttr) attr;
                    Set<Integer> windowStates = freeFormWindowStateAttr.getWindowStates();
                    // The first entry is remembered before its state is tested, so a later
                    // freeform attribute in the same case is judged against it even when this call
                    // returns false.
                    mLastFreeFormData = freeFormData;
                    return windowStates.contains(freeFormData.getWindowState());
                }
            }
        }

        // Reached when no collection satisfies the attribute, or when the attribute is of a type
        // this monitor does not handle.
        return false;
    }

    @Override
    public void onCaseMatchEnd() {
        mLastWindowData = null;
        mLastFreeFormData = null;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage eventMessage) {
        // Returning false leaves every other event type unhandled here.
        if (eventMessage.what != EventMessage.EventWhat.WHAT_CONFIGURATION_CHANGED) {
            return false;
        }
        WindowManager windowManager = (WindowManager) CameraMindApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
        Rect bound = windowMetrics.getBounds();
        // Bounds and orientation are both re-read, since a rotation swaps width and height.
        int newScreenOrientation = CameraMindApplication.getContext().getResources().getConfiguration().orientation;
        mScreenWidth = bound.width();
        mScreenHeight = bound.height();
        mScreenOrientation = newScreenOrientation;
        // Tag example: after turning to landscape on a 1080x2400 screen it becomes
        // "ConfigurationChanged#2400#1080#2", since ORIENTATION_LANDSCAPE is 2.
        PolicyEngine.getInstance().adjust("ConfigurationChanged" + "#" + mScreenWidth + "#" + mScreenHeight + "#" + mScreenOrientation);
        if (CamLog.isLevelOn(CamLog.DEBUG)) {
            CamLog.d(TAG, "configuration changed " + "screenWidth : " + mScreenWidth + ", screenHeight : "
                    + mScreenHeight + ", screenOrientation : " + mScreenOrientation);
        }

        addStatistics("DataUpdate");
        return true;
    }

    /**
     * Clips the window to the screen on each axis and multiplies. With a 1080-wide screen, x=900
     * and width 500 give w=min(180, 500)=180; x=-100 and width 500 give w=400, clipping only the
     * left edge. The same rule applies vertically with the screen height.
     */
    private int calcWindowArea(WindowData windowData) {
        int w = windowData.x >= 0 ? Math.min(mScreenWidth - windowData.x, windowData.width) : windowData.width + windowData.x;
        int h = windowData.y >= 0 ? Math.min(mScreenHeight - windowData.y, windowData.height) : windowData.height + windowData.y;
        int area = w * h;

        if (CamLog.isLevelOn(CamLog.DEBUG)) {
            CamLog.d(TAG, "calcWindowArea id : " + windowData.id + ", title : " + windowData.title
                    + ", w : " + w + ", h : " + h + ", area : " + area);
        }

        return area;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(SocketMessage socketMessage) {
        // Payload fields are read with defaults: -1 for the ids and type, 0 for the geometry and
        // "" for the strings.
        if (socketMessage.getWhat() == WhatDefine.WHAT_WINDOW_SHOW) {
            int id = socketMessage.getData().optInt("id", -1);
            int pid = socketMessage.getData().optInt("pid", -1);
            int uid = socketMessage.getData().optInt("uid", -1);
            int type = socketMessage.getData().optInt("type", -1);
            int width = socketMessage.getData().optInt("width", 0);
            int height = socketMessage.getData().optInt("height", 0);
            int x = socketMessage.getData().optInt("x", 0);
            int y = socketMessage.getData().optInt("y", 0);
            String title = socketMessage.getData().optString("title", "");
            String packageName = socketMessage.getData().optString("package_name", "");
            // Ids of zero or below, including a missing id, are dropped, though the message still
            // counts as handled.
            if (id > 0) {
                WindowData windowData = new WindowData();
                windowData.id = id;
                windowData.pid = pid;
                windowData.uid = uid;
                windowData.type = type;
                windowData.width = width;
                windowData.height = height;
                windowData.x = x;
                windowData.y = y;
                windowData.title = title;
                windowData.packageName = packageName;
                synchronized (mWindowDatas) {
                    // A new id is reported as "WindowAdd#package"; a known id is replaced
                    // wholesale and reported as "WindowChange#package".
                    if (!mWindowDatas.contains(id)) {
                        mWindowDatas.put(id, windowData);
                        PolicyEngine.getInstance().adjust("WindowAdd" + "#" + packageName);
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "win add " + windowData);
                            CamLog.d(TAG, "All wins " + mWindowDatas);
                            // Called here only for its debug log of the clipped area; the result
                            // is discarded.
                            calcWindowArea(windowData);
                        }
                    } else {
                        mWindowDatas.delete(id);
                        mWindowDatas.put(id, windowData);
                        PolicyEngine.getInstance().adjust("WindowChange" + "#" + packageName);
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "win change " + windowData);
                            CamLog.d(TAG, "All wins " + mWindowDatas);
                            calcWindowArea(windowData);
                        }
                    }
                }
            }

            return true;
        } else if (socketMessage.getWhat() == WhatDefine.WHAT_WINDOW_HIDE) {
            int id = socketMessage.getData().optInt("id", -1);
            if (id > 0) {
                synchronized (mWindowDatas) {
                    if (mWindowDatas.contains(id)) {
                        WindowData windowData = mWindowDatas.get(id);
                        mWindowDatas.delete(id);
                        PolicyEngine.getInstance().adjust("WindowDelete" + "#" + (windowData == null ? "" : windowData.packageName));
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "win delete " + (windowData == null ? "null" : windowData));
                            CamLog.d(TAG, "All wins " + mWindowDatas);
                        }
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Rebuilds the freeform list from a fresh query instead of applying the reported change, and
     * reports "FreeFormChange" after the lock is released in both the empty and the filled path.
     */
    private void updateFreeFormWindows() {
        List<MiuiFreeFormManager.MiuiFreeFormStackInfo> miuiFreeFormStackInfos =
                MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(-1);
        // A null or empty result clears the list and still publishes it, so InfoCollector and
        // policies see that no freeform window remains.
        if (miuiFreeFormStackInfos == null || miuiFreeFormStackInfos.isEmpty()) {
            CamLog.i(TAG, "dispatchFreeFormStackModeChanged FreeForm was empty.");
            synchronized (mFreeFormDatas) {
                mFreeFormDatas.clear();
                InfoCollector.getInstance().setFreeFormDatas(mFreeFormDatas);
            }
            PolicyEngine.getInstance().adjust("FreeFormChange");
            return;
        }
        synchronized (mFreeFormDatas) {
            mFreeFormDatas.clear();
            for (int i = 0; i < miuiFreeFormStackInfos.size(); i++) {
                MiuiFreeFormManager.MiuiFreeFormStackInfo miuiFreeFormStackInfo = miuiFreeFormStackInfos.get(i);
                int windowState = miuiFreeFormStackInfo.windowState;
                // Stacks with a negative window state are left out, so they can match neither
                // package nor state attributes.
                if (windowState < 0) continue;
                String packageName = miuiFreeFormStackInfo.packageName;
                boolean inPinMode = miuiFreeFormStackInfo.inPinMode;
                int userId = miuiFreeFormStackInfo.userId;
                CamLog.i(TAG, "dispatchFreeFormStackModeChanged " + packageName + ": " + windowState + ": " + inPinMode + ":" + userId);
                FreeFormData freeFormData = new FreeFormData(windowState, packageName, inPinMode, userId);
                mFreeFormDatas.add(freeFormData);
            }
            // Published while still holding the lock, after the whole list is rebuilt, so the
            // published list is not seen half-filled through this lock.
            InfoCollector.getInstance().setFreeFormDatas(mFreeFormDatas);
        }
        PolicyEngine.getInstance().adjust("FreeFormChange");
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        ScreenWidth : " + mScreenWidth);
        writer.println("        ScreenHeight : " + mScreenHeight);
        synchronized (mFreeFormDatas) {
            for (int i = 0; i < mFreeFormDatas.size(); i++) {
                FreeFormData freeFormData = mFreeFormDatas.get(i);
                writer.println("        FreeFormData : " + freeFormData.toString());
            }
        }
        synchronized (mWindowDatas) {
            for (int i = 0; i < mWindowDatas.size(); i++) {
                WindowData windowData = mWindowDatas.valueAt(i);
                writer.println("        WindowData : " + windowData.toString());
            }
        }
    }

    // 表示窗口的数据
    private static class WindowData {
        /**
         * Window id from the socket payload, also used as the map key.
         */
        int id;
        int pid;
        int uid;
        int type;
        int width;
        int height;
        /**
         * Window origin in screen pixels; it may be negative, and calcWindowArea then clips the
         * part beyond the left or top edge.
         */
        int x;
        int y;
        String title;
        String packageName;

        /**
         * Used in the debug logs and in dump output.
         */
        @Override
        public String toString() {
            return "WindowData{" +
                    "id=" + id +
                    ", pid=" + pid +
                    ", uid=" + uid +
                    ", type=" + type +
                    ", width=" + width +
                    ", height=" + height +
                    ", x=" + x +
                    ", y=" + y +
                    ", title='" + title + '\'' +
                    ", packageName='" + packageName + '\'' +
                    '}';
        }
    }
}
