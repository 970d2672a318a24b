/*
 * Polls the average frame rate of one display layer while enabled, and lets policy conditions test
 * it. During config parsing, each FpsAttr in a Case adds its min and max to a static
 * IntegerThreshold. A "layerFpsSetting" switch event starts or stops a task that reschedules
 * itself on the IntentAwareThread handler and runs the native fps read on the CameraMind executor.
 * Each valid sample is stored for match, and PolicyEngine.adjust runs only when the sample lands
 * in a different threshold scope. The interval, layer name and run flag are shared between the
 * event thread, the handler and the executor.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.FpsAttr;
import com.xiaomi.cameramind.intentaware.utils.IntegerThreshold;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Activity;
import com.xiaomi.cameramind.intentaware.xml.App;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Case;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;
import com.xiaomi.cameramind.utils.TextFileNativeUtils;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FpsMonitor extends BaseMonitor {
    private static final String TAG = "FpsMonitor";
    /**
     * This field is static, so the interval from the latest switch event applies to every
     * instance. It is updated even when the event leaves the run state unchanged.
     */
    private static long mInterval = 2000L;
    private static final float MIN_FPS = 0f;
    private static final float MAX_FPS = 120f;

    private AtomicInteger mAvgFps = new AtomicInteger(0);
    private volatile String mLayerName = null;
    private volatile boolean mFpsMonitorTaskStatus = false;
    /**
     * This is the scope index of the last sample that triggered an adjust. It is set to -1 after
     * parsing and on every start or stop, so the next valid sample is compared against -1 and not
     * against a stale scope.
     */
    private int mPrevIndex = 0;
    /**
     * These are static scope boundaries built from the bounds of all FpsAttr entries in the
     * config; they decide when a new sample counts as a frame rate change.
     */
    private static IntegerThreshold mFpsMonitorThresholds = new IntegerThreshold();

    @Override
    public void onStartParse() {
        // The thresholds are cleared before each parse so that bounds from an earlier config do
        // not remain.
        mFpsMonitorThresholds.clear();
    }

    @Override
    public void onTagTakePosition(final XmlTag tag) {
        if (tag == null) {
            return;
        }
        // Only Case tags contribute thresholds; all other tags are ignored.
        if (!(tag instanceof Case)) {
            return;
        }
        ArrayList<Attr> attrs = tag.getAttrs();
        if (null != attrs && attrs.size() > 0) {
            for (int i = 0; i < attrs.size(); i++) {
                final Attr attr = attrs.get(i);
                this.onAttr(attr);
            }
        }
    }


    private void onAttr(final Attr attr) {
        CamLog.d(TAG, "[onAttrParsed] " + attr.getName() + " " + attr.getValue());
        if (null == attr.getName()) {
            return;
        }
        if (attr instanceof FpsAttr) {
            final FpsAttr fpsAttr = (FpsAttr) attr;
            // Both bounds are added as they are, so a -1 used as an open bound is passed on as
            // well.
            mFpsMonitorThresholds.addThreshold(fpsAttr.getMin());
            mFpsMonitorThresholds.addThreshold(fpsAttr.getMax());
            return;
        }
    }

    @Override
    public void onEndParsed() {
        CamLog.i(TAG, "[onEndParsed] End");
        CamLog.i(TAG, "mFpsMonitorThresholds : " + mFpsMonitorThresholds);
        // After a config reload, the next sample is measured against the new thresholds from a
        // fresh -1 index.
        mPrevIndex = -1;
    }

    @Override
    public boolean match(final Attr attr) {
        CamLog.d(TAG, "[match] Start!");
        if (!(attr instanceof FpsAttr)) {
            return false;
        }

        final FpsAttr fpsAttr = (FpsAttr) attr;
        // Values outside (0, 120] never match, including the 0 held before the first valid sample
        // and after each reset.
        if (mAvgFps.get() <= MIN_FPS || mAvgFps.get() > MAX_FPS) {
            return false;
        }

        final int min = fpsAttr.getMin();
        final int max = fpsAttr.getMax();
        final int current = mAvgFps.get();
        CamLog.d(TAG, "min : " + min + ", max : " + max + ", current : " + current);
        // These are the same range rules as the other monitors; with min 30 and max -1, a current
        // of 60 matches.
        if (-1 == min && current < max) {
            return true;
        } else if (-1 == max && current >= min) {
            return true;
        }

        return current >= min && current < max;
    }

    /**
     * A read of 0, which is also what the task uses when the native library is not loaded, is
     * treated as invalid.
     */
    private static boolean isFpsValid(float fps) {
        return fps > MIN_FPS && fps <= MAX_FPS;
    }

    private void resetData(boolean enable) {
        mAvgFps.set(0);
        mFpsMonitorTaskStatus = enable;
        mPrevIndex = -1;
    }


    /**
     * Walks from the tag up through its parents, taking the activity name from an Activity and the
     * package from an App. Each later match overwrites the earlier one, so the outermost wins. An
     * empty or "__DEFAULT__" name falls back to the current top app, and the result has the form
     * "package/activity".
     */
    private String getLayerName(XmlTag tag) {
        String activityName = "";
        String packageName = "";
        while (null != tag) {
            if (tag.getClass() == Activity.class) {
                final Activity clsActivity = (Activity) tag;
                activityName = clsActivity.getActivityName();
            } else if (tag.getClass() == App.class) {
                final App clsApp = (App) tag;
                packageName = clsApp.getPackageName();
            }
            tag = tag.getParent();
        }
        if (TextUtils.isEmpty(packageName) || "__DEFAULT__".equals(packageName)) {
            packageName = InfoCollector.getInstance().getTopAppPackageName();
        }
        if (TextUtils.isEmpty(activityName) || "__DEFAULT__".equals(activityName)) {
            activityName = InfoCollector.getInstance().getTopAppActivityName();
        }

        return packageName + "/" + activityName;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(final EventMessage event) {
        if (event.what == EventMessage.EventWhat.WHAT_FUNCTION_SWITCH_CHANGE
                && "layerFpsSetting".equals(event.name)) {
            // Any nonzero enable counts as true. A missing interval defaults to 2000, and a
            // non-positive one keeps the previous interval; for example, 0 after an earlier 1500
            // stays 1500.
            final boolean enable = (event.getInt("enable", 0) != 0);
            final long intervalGet = event.getLong("interval", 2000L);
            final long interval = intervalGet > 0 ? intervalGet : mInterval;
            mInterval = interval;
            CamLog.d(TAG, "enable : " + enable + ", interval : " + mInterval);
            // The task starts only when it is not already running. An enable while it is running
            // only changes the interval, which takes effect at the next reschedule.
            if (enable && !mFpsMonitorTaskStatus) {
                mLayerName = event.getString("layerName", null);
                if (TextUtils.isEmpty(mLayerName)) {
                    // When no layerName is given, event.obj must be an Action or null; a null tag
                    // makes getLayerName use the top app names.
                    Action act = (Action) event.obj;
                    mLayerName = getLayerName(act);
                }
                if (null == mLayerName) {
                    CamLog.w(TAG, "[onMessageEvent] enable = true, but layer name is null!");
                    return false;
                }
                // Data is reset before posting, so the first sample meets mAvgFps 0 and mPrevIndex
                // -1.
                resetData(true);
                CamLog.d(TAG, "[onMessageEvent]"
                        + "enable : " + enable
                        + " interval : " + intervalGet
                        + " layerName : " + mLayerName);
                // The first poll runs at once, and each later one is posted by the task itself.
                IntentAwareThread.getHandler().post(mFpsMonitorTask);
                addStatistics("DataUpdate");
                return true;
            } else if (!enable && mFpsMonitorTaskStatus) {
                CamLog.d(TAG, "[onMessageEvent] disable mFpsMonitorTask");
                mLayerName = null;
                resetData(false);
                // Drops the pending poll. A sample already running on the executor may still post
                // one, which stops at its start since the status is false.
                IntentAwareThread.getHandler().removeCallbacks(mFpsMonitorTask);
                return true;
            }
            // An enable while running or a disable while stopped is still consumed, after the
            // interval update.
            return true;
        } else {
            return false;
        }
    }

    Runnable mFpsMonitorTask = new Runnable() {
        @Override
        public void run() {
            // Removing queued copies first keeps only one poll chain alive, even if the task was
            // posted twice.
            IntentAwareThread.getHandler().removeCallbacks(mFpsMonitorTask);
            if (!mFpsMonitorTaskStatus) {
                return;
            }
            // The next poll is posted only after this read finishes, so polls never overlap and
            // the period is the interval plus the read time.
            CameraMindContext.getExecutor().execute(() -> {
                CamLog.d(TAG, "[FpsMonitorTask] sendCommand"
                        + ", mLayerName : " + mLayerName);
                float avgFps = 0;
                if (TextFileNativeUtils.libloaded()) {
                    avgFps = TextFileNativeUtils.getLayerFps(mLayerName);
                    CamLog.d(TAG, "currentAvgFps : " + avgFps);
                }
                // An invalid sample leaves mAvgFps at its previous value, and the chain keeps
                // going.
                if (!isFpsValid(avgFps)) {
                    if (mFpsMonitorTaskStatus) {
                        IntentAwareThread.getHandler().postDelayed(mFpsMonitorTask, mInterval);
                    }
                    CamLog.w(TAG, "Error fps : " + avgFps);
                    return;
                }
                // The cast truncates the sample, so 59.7 is stored as 59; the adjust message below
                // carries the float.
                mAvgFps.set((int) avgFps);
                int index = mFpsMonitorThresholds.getScopeIndex((int) avgFps);
                CamLog.d(TAG, "[FpsMonitorTask] avgFps = " + avgFps +
                        " index = " + index + " mPrevIndex = " + mPrevIndex);
                // Samples that stay in the same scope between thresholds cause no adjust; only a
                // move to another scope does.
                if (mPrevIndex != index) {
                    CamLog.d(TAG, "[FpsMonitorTask] Send FrameRateChange!");
                    PolicyEngine.getInstance().adjust("FrameRate Change#"
                            + avgFps);
                    mPrevIndex = index;
                }
                // The flag is checked again after the read because a stop may have arrived while
                // it ran.
                if (mFpsMonitorTaskStatus) {
                    IntentAwareThread.getHandler().postDelayed(mFpsMonitorTask, mInterval);
                }
            });
        }
    };

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        AvgFps : " + mAvgFps);
        writer.println("        LayerName : " + mLayerName);
        writer.println("        Interval : " + mInterval);
        writer.println("        PrevIndex : " + mPrevIndex);
        writer.println("        FpsMonitorTaskStatus : " + mFpsMonitorTaskStatus);
        writer.println("        FpsMonitorThresholds : " + mFpsMonitorThresholds.toString());
    }
}
