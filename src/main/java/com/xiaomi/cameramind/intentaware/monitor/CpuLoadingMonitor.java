/*
 * Samples per-core CPU time counters from /proc/stat at a configurable interval and reduces them
 * to one peak loading per cpufreq policy. When a loading moves into a different threshold scope,
 * it asks the policy engine to re-evaluate. During XML parsing, prepareData discovers the
 * policies, and each Case's CpuloadingAttr adds its min/max pairs to per-policy IntegerThreshold
 * objects. match tests an attr's pairs against the current loadings; with a minimum valid time
 * set, a matched attr is cached so it keeps winning over others with the same id until that time
 * passes. A function-switch event starts or stops the self-rescheduling read loop; mLoadings is
 * guarded by this monitor's lock and the cache by its own.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.CpuloadingAttr;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.IntegerThreshold;
import com.xiaomi.cameramind.intentaware.xml.Activity;
import com.xiaomi.cameramind.intentaware.xml.App;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Case;
import com.xiaomi.cameramind.intentaware.xml.Profile;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class CpuLoadingMonitor extends BaseMonitor {
    private static final String TAG = "CpuLoadingMonitor";
    /**
     * Listed for entries starting with "policy"; the number after that prefix becomes an entry of
     * mCpuIndex.
     */
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpufreq/";
    private static final String STAT_PATH = "/proc/stat";
    private static final long DEFAULT_INTERVAL = 1000;
    /**
     * Default for the "enable" extra; 0 leaves the read loop off.
     */
    private static final int DEFAULT_STATE = 0; // disable
    /**
     * Label plus ten counters; a line with any other field count makes parseCpuLoad reject the
     * whole sample.
     */
    private static final int STAT_DATA_LENGTH = 11;
    private static final String CPU_POLICY_PREFIX = "policy";
    /**
     * Offset where the policy number starts, e.g. "policy4".substring(6) gives "4".
     */
    private static final int CPU_POLICY_INDEX = CPU_POLICY_PREFIX.length();

    /**
     * Cumulative counters from one "cpuN" line of /proc/stat, in the file's column order; loads
     * come from the difference between two samples.
     */
    private static class CpuStatData {

        long user;
        long nice;
        long system;
        long idle;
        long iowait;
        long irq;
        long softirq;
        long steal;
        long guest;
        long guest_nice;

        String line = null;

        /**
         * Sum of all ten counters; the load formula divides the idle delta by the delta of this
         * sum.
         */
        long total() {
            return user + nice + system + idle + iowait + irq + softirq + steal + guest + guest_nice;
        }

        @Override
        public String toString() {
            // The text is built once and cached in line, so later field changes do not show in it.
            if (!TextUtils.isEmpty(line)) {
                return line;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(user)
                    .append("|")
                    .append(nice)
                    .append("|")
                    .append(system)
                    .append("|")
                    .append(idle)
                    .append("|");
            builder.append(iowait)
                    .append("|")
                    .append(irq)
                    .append("|")
                    .append(softirq)
                    .append("|")
                    .append(steal)
                    .append("|");
            builder.append(guest)
                    .append("|")
                    .append(guest_nice);

            line = builder.toString();

            return line;
        }

        /**
         * Expects nums[0] to be the label and nums[1..10] the counters; the caller checks the
         * length of 11 first. Each field is parsed with 0 as the fallback value passed to
         * parseLong.
         */
        static CpuStatData parse(String[] nums) {
            CpuStatData data = new CpuStatData();

            data.user = AttrValueUtil.parseLong(nums[1], 0l);
            data.nice = AttrValueUtil.parseLong(nums[2], 0l);
            data.system = AttrValueUtil.parseLong(nums[3], 0l);
            data.idle = AttrValueUtil.parseLong(nums[4], 0l);
            data.iowait = AttrValueUtil.parseLong(nums[5], 0l);
            data.irq = AttrValueUtil.parseLong(nums[6], 0l);
            data.softirq = AttrValueUtil.parseLong(nums[7], 0l);
            data.steal = AttrValueUtil.parseLong(nums[8], 0l);
            data.guest = AttrValueUtil.parseLong(nums[9], 0l);
            data.guest_nice = AttrValueUtil.parseLong(nums[10], 0l);
            return data;
        }
    }

    /**
     * Cache entry for an attr that matched while a minimum valid time was set; time is the uptime
     * in ms of that match, compared against mMinValidTime by match and by the check task.
     */
    private static class ValidItem {

        int depth;
        CpuloadingAttr attr;
        long time;
    }

    /**
     * Previous sample keyed by core number; loads are deltas against it, so the first sample after
     * a reset only seeds it.
     */
    private ArrayMap<Integer, CpuStatData> mLastArrayData = new ArrayMap<>();
    /**
     * Sorted policy numbers; the read loop uses each one as the first core of its policy when
     * grouping cores.
     */
    private int[] mCpuIndex;
    private volatile long mInterval = DEFAULT_INTERVAL;
    /**
     * Per-core load in percent, indexed by core number; -1 means no reading.
     */
    private double[] mAllCpuLoadings;
    /**
     * One peak load per policy, in mCpuIndex order; -1 means no reading yet. Reads and writes hold
     * this monitor's lock.
     */
    private double[] mLoadings;
    /**
     * Whether the read loop should keep rescheduling; set by the switch event and read by the
     * tasks and match.
     */
    private AtomicBoolean mWork = new AtomicBoolean(false);
    /**
     * True only once prepareData found policies and /proc/stat is readable; while false,
     * thresholds, matching and the switch event are all skipped.
     */
    private boolean mNodeReady = false;

    /**
     * Window in ms during which a matched attr keeps matching; 0 turns the cache off.
     */
    private volatile long mMinValidTime = 0;
    /**
     * Keyed by the attr unique id built in createUniqueId.
     */
    private final ArrayMap<String, ValidItem> mMinValidTimeCache = new ArrayMap<>();
    /**
     * Keyed by policy position (0 is the lowest policy number); gathers the bounds of every parsed
     * attr so the read loop can tell when a load crosses one.
     */
    private SparseArray<IntegerThreshold> mThresholdSparseArrays = new SparseArray<>();
    /**
     * Last scope index seen per policy position; a missing key reads as -1, so the first computed
     * scope always counts as a change.
     */
    private SparseIntArray mLastScopeIndex = new SparseIntArray();

    @Override
    public void onStartParse() {
        // Discovery runs only until mCpuIndex has entries, while thresholds are cleared on every
        // parse so they are rebuilt from the new attrs alone.
        prepareData();
        mThresholdSparseArrays.clear();
    }

    @Override
    public void onTagTakePosition(XmlTag tag) {
        if (tag == null) {
            return;
        }

        if (!(tag instanceof Case)) {
            return;
        }

        ArrayList<Attr> attrs = tag.getAttrs();
        if (attrs == null || attrs.size() <= 0) {
            return;
        }

        // Only attrs directly on a Case tag reach onAttr.
        for (int i = 0; i < attrs.size(); i++) {
            Attr attr = attrs.get(i);
            onAttr(attr);
        }
    }

    /**
     * Adds the attr's min/max pairs to the per-policy thresholds; skipped until the node is ready
     * because mCpuIndex may still be null.
     */
    private void onAttr(Attr attr) {
        if (attr.getName() == null) {
            return;
        }
        if (attr.getClass() != CpuloadingAttr.class) {
            return;
        }

        if (mNodeReady) {
            CpuloadingAttr loadingAttr = (CpuloadingAttr) attr;
            int[] arrays = loadingAttr.getArrays();
            // Two values are needed per policy, e.g. 6 for three policies; values past that are
            // ignored.
            if (arrays.length < mCpuIndex.length * 2) {
                CamLog.w(TAG, "onAttrParsed error array len : " + arrays.length + ", cpu index len : " + mCpuIndex.length);
                return;
            }
            // index counts policy positions while i steps over pairs: i=0 is position 0, i=2
            // position 1.
            int index = 0;
            // parse thresholds, one pair per cpu policy
            for (int i = 0; i < mCpuIndex.length * 2; i += 2) {
                IntegerThreshold threshold = mThresholdSparseArrays.get(index);
                if (threshold == null) {
                    threshold = new IntegerThreshold();
                    mThresholdSparseArrays.put(index, threshold);
                }
                // Both ends of the pair, as written in the attr, go to that policy's threshold.
                threshold.addThreshold(arrays[i]);
                threshold.addThreshold(arrays[i + 1]);
                index++;
            }
            CamLog.i(TAG, "thresholdSparseArrays : " + mThresholdSparseArrays);
        }
    }

    @Override
    public void onEndParsed() {
        // Clears samples, loadings, scope memory and cache so the first reading after a parse
        // starts from -1 and reports any scope as a change.
        if (mNodeReady) {
            resetData();
        }
    }

    /**
     * Builds the id from the attr name, then the package, profile and activity found while walking
     * up to the first App ancestor. For an attr under Activity, Profile and App, depth is 3 and
     * the id is name + package + "_" + profile + "_" + activity. The id and depth are stored on
     * the attr so later calls reuse them.
     */
    public String createUniqueId(Attr attr) {
        StringBuilder builder = new StringBuilder();
        builder.append(attr.getName());
        XmlTag tag = attr.getXmlTag();
        int depth = 0;
        String packageName = "";
        String profileName = "";
        String activity = "";
        // Requires the attr to have an XmlTag; with no App ancestor the package part stays empty.
        while (tag.getParent() != null) {
            tag = tag.getParent();
            depth++;
            if (tag.getClass() == App.class) {
                packageName = ((App) tag).getPackageName();
                break;
            } else if (tag.getClass() == Profile.class) {
                profileName = ((Profile) tag).getProfileName();
            } else if (tag.getClass() == Activity.class) {
                activity = ((Activity) tag).getActivityName();
            } else {
                // Other tag types are logged with the attr's class name and the walk continues
                // upward.
                CamLog.w(TAG, "Warn cls : " + attr.getClass().getName());
            }
        }
        builder.append(packageName);
        if (!TextUtils.isEmpty(profileName)) {
            builder.append("_").append(profileName);
        }
        if (!TextUtils.isEmpty(activity)) {
            builder.append("_").append(activity);
        }
        String id = builder.toString();
        attr.setUniqueId(id);
        attr.setDepth(depth);
        return id;
    }

    @Override
    public boolean match(Attr attr) {
        if (!mWork.get()) {
            return false;
        }

        if (!mNodeReady) {
            return false;
        }

        if (attr.getClass() != CpuloadingAttr.class) {
            return false;
        }

        // The volatile is read once so the whole call uses one window even if an event changes it
        // meanwhile.
        long mis = mMinValidTime;
        if (mis > 0) {
            String id = attr.getUniqueId();
            if (TextUtils.isEmpty(id)) {
                id = createUniqueId(attr);
            }
            synchronized (mMinValidTimeCache) {
                if (CamLog.isLevelOn(CamLog.DEBUG)) {
                    CamLog.d(TAG, "attr id : " + id + ", value : " + attr.getValue() + " start match, cache size : " + mMinValidTimeCache.size());
                }

                // Inside the window the cached attr object matches without checking loads and any
                // other attr with the same id fails; once expired, the entry is dropped and normal
                // evaluation follows.
                ValidItem item = mMinValidTimeCache.get(id);
                if (item != null) {
                    long lastTime = item.time;
                    long nt = now();
                    // Example: with mis 3000 and a match at uptime 10000, a call at 12000 sees
                    // 2000 < 3000, still valid with 1000 ms left.
                    if (lastTime > 0 && (nt - lastTime) < mis) {
                        if (item.attr == attr) {
                            // Valid now
                            if (CamLog.isLevelOn(CamLog.DEBUG)) {
                                CamLog.d(TAG, item.attr.getValue() + " match success, after " + (mis - (nt - lastTime)) + "ms timeout.");
                            }
                            return true;
                        } else {
                            if (CamLog.isLevelOn(CamLog.DEBUG)) {
                                CamLog.d(TAG, attr.getValue() + " match failed, " + item.attr.getValue() + " still effected after " + (mis - (nt - lastTime)) + "ms timeout.");
                            }
                            return false;
                        }
                    } else if (lastTime > 0) {
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "id : " + id + ", value : " + item.attr.getValue() + " timeout remove.");
                        }
                        mMinValidTimeCache.remove(id);
                    }
                }
            }
        }


        // Parse arrays.
        CpuloadingAttr loadingAttr = (CpuloadingAttr) attr;
        int[] arrays = loadingAttr.getArrays();
        // Too few values for the known policies means no match.
        if (arrays.length < mCpuIndex.length * 2) {
            return false;
        }

        if (CamLog.isLevelOn(CamLog.DEBUG)) {
            synchronized (this) {
                CamLog.d(TAG, "current loading : " + Arrays.toString(mLoadings));
            }
        }

        // ret starts false and only pairs with a positive end are tested, so an attr whose pairs
        // are all 0 or -1 never matches.
        boolean ret = false;
        int index = 0;
        for (int i = 0; i < mCpuIndex.length * 2; i += 2) {
            int min = arrays[i];
            int max = arrays[i + 1];

            double cur = 0;
            synchronized (this) {
                // index follows the pair position, which lines up with mLoadings and mCpuIndex
                // order.
                cur = mLoadings[index++];
            }
            if (min > 0 || max > 0) {
                if (cur < 0) {
                    // Invalid loading, return false
                    return false;
                }
                // Check between mix and max
                if (-1 == min && cur < max) {
                    // -1 - max
                    ret = true;
                } else if (cur >= min && -1 == max) {
                    // -1 as min means only cur < max is needed and -1 as max means only cur >=
                    // min; otherwise the range is half-open. Examples: (-1, 60) with 45 matches,
                    // (70, -1) with 70 matches, (30, 60) with 60 fails.
                    ret = true;
                } else {
                    ret = (min <= cur) && (cur < max);
                }
                if (!ret) {
                    // The first policy out of range ends the loop, so ret is true only if every
                    // constrained policy is in range.
                    break;
                }
            }
        }

        // A match while a window is set is cached, replacing any earlier entry with the same id,
        // so it keeps winning until the window ends.
        if (ret && mis > 0) {
            String id = attr.getUniqueId();
            if (TextUtils.isEmpty(id)) {
                id = createUniqueId(attr);
            }

            // Add to Cache
            synchronized (mMinValidTimeCache) {
                ValidItem item = new ValidItem();
                item.depth = attr.getDepth();
                item.attr = loadingAttr;
                item.time = now();
                mMinValidTimeCache.put(id, item);
            }
            if (CamLog.isLevelOn(CamLog.DEBUG)) {
                CamLog.d(TAG, "New cache id : " + id + ", value : " + loadingAttr.getValue());
            }
            // Each successful match posts another check that runs when this window ends and
            // re-tests the cached attr.
            IntentAwareThread.getHandler().postDelayed(mCheckValidTimeCacheTask, mis);
        }

        return ret;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage event) {
        if (event.what == EventMessage.EventWhat.WHAT_FUNCTION_SWITCH_CHANGE) {
            if (!"cpuLoadingMonitorSetting".equals(event.name)) {
                return false;
            }

            if (!mNodeReady) {
                CamLog.w(TAG, "Node ready was false.");
                return true;
            }

            boolean newWork = event.getInt("enable", DEFAULT_STATE) != 0;
            final long newInterval = event.getLong("interval", DEFAULT_INTERVAL);
            final long mis = event.getLong("minValidTime", 0l);
            // A negative minValidTime keeps the current window; an absent one reads as 0, which
            // disables and clears the cache.
            mMinValidTime = mis >= 0 ? mis : mMinValidTime;
            if (0 == mMinValidTime) {
                // Clear the cache.
                synchronized (mMinValidTimeCache) {
                    mMinValidTimeCache.clear();
                }
            }

            // getAndSet posts work only on a transition. The posted lambda reads mWork again on
            // the handler thread because a later event may have flipped it before it runs.
            // Starting posts an immediate read; stopping drops any pending read and resets data.
            if (mWork.getAndSet(newWork) != newWork) {
                CamLog.i(TAG, "New work enable : " + newWork + ", newInterval : " + newInterval);
                IntentAwareThread.getHandler().post(() -> {
                    if (mWork.get()) {
                        mInterval = newInterval > 0 ? newInterval : mInterval;
                        IntentAwareThread.getHandler().post(mReadTask);
                    } else {
                        mInterval = DEFAULT_INTERVAL;
                        IntentAwareThread.getHandler().removeCallbacks(mReadTask);
                        resetData();
                    }
                });
            } else if (newWork && newInterval > 0 && newInterval != mInterval) {
                CamLog.i(TAG, "NewInterval : " + newInterval);
                mInterval = newInterval;
                IntentAwareThread.getHandler().post(mReadTask);
            }
            return true;
        }
        return false;
    }

    /**
     * Expects mLoadings to be allocated, which holds whenever mNodeReady is true, the state both
     * callers check first.
     */
    private void resetData() {
        mLastArrayData.clear();
        if (mAllCpuLoadings != null) {
            Arrays.setAll(mAllCpuLoadings, (index) -> -1);
        }
        mLastScopeIndex.clear();
        synchronized (this) {
            Arrays.setAll(mLoadings, (index -> -1));
        }
        synchronized (mMinValidTimeCache) {
            mMinValidTimeCache.clear();
        }
    }

    private long now() {
        // Uptime millis shares the time base of Handler.postDelayed, so cache ages and posted
        // delays agree.
        return SystemClock.uptimeMillis();
    }

    private void prepareData() {
        // Example: entries policy0, policy4 and policy7 give [0, 4, 7]. Any name without a number
        // after the prefix leaves mCpuIndex null so discovery runs again on the next parse.
        if (mCpuIndex == null || mCpuIndex.length < 1) {
            File file = new File(CPU_FREQ_DIR);
            File[] fs = file.listFiles((dir, name) -> {
                if (TextUtils.isEmpty(name)) {
                    return false;
                }
                return name.startsWith(CPU_POLICY_PREFIX);
            });
            if (fs != null && fs.length > 0) {
                int len = fs.length;

                mCpuIndex = new int[len];
                for (int i = 0; i < len; i++) {
                    file = fs[i];
                    String name = file.getName();
                    int policyIndex = AttrValueUtil.parseInt(name.substring(CPU_POLICY_INDEX), -1);
                    if (policyIndex < 0) {
                        CamLog.w(TAG, "Error policy name : " + name);
                        mCpuIndex = null;
                        return;
                    }
                    mCpuIndex[i] = policyIndex;
                }
                // Directory listing order is not defined, and the grouping in the read loop needs
                // ascending order.
                Arrays.sort(mCpuIndex);
                CamLog.i(TAG, "cpuIndex : " + Arrays.toString(mCpuIndex));

                mNodeReady = isAccess();
                synchronized (this) {
                    mLoadings = new double[len];
                }
                // Every policy starts at -1, so match fails until two samples have been read.
                Arrays.setAll(mLoadings, (value) -> -1);
            }
        }
    }

    private boolean isAccess() {
        File file = new File(STAT_PATH);
        CamLog.i(TAG, "isAccess exists : " + file.exists() + ", canRead : " + file.canRead());
        return file.exists() && file.canRead();
    }

    /**
     * Returns per-core counters keyed by N from each "cpuN" label, or null if the file is empty or
     * any line is malformed. For example, a "cpu2" line is stored under key 2.
     */
    private ArrayMap<Integer, CpuStatData> parseCpuLoad() {
        String content = readFileContent(STAT_PATH);

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        StringTokenizer st = new StringTokenizer(content, "\n");
        ArrayMap<Integer, CpuStatData> map = new ArrayMap<>();
        CpuStatData data;

        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            // Splitting on runs of spaces also gives the aggregate "cpu" line, with its double
            // space, 11 fields.
            String[] nums = line.split(" +");

            if (nums.length != STAT_DATA_LENGTH) {
                CamLog.w(TAG, "Error content length != " + STAT_DATA_LENGTH + ", content : " + content);
                return null;
            }

            if (nums[0] == null || nums[0].length() == 0) {
                CamLog.w(TAG, "Error nums[0], content : " + content);
                return null;
            }

            // Skip the aggregated "cpu" line, keep only "cpuN" lines.
            if (nums[0].trim().length() <= "cpu".length()) {
                continue;
            }

            data = CpuStatData.parse(nums);

            int index = AttrValueUtil.parseInt(nums[0].trim().substring("cpu".length()), -1);

            if (index == -1) {
                CamLog.w(TAG, "Error nums[0], content : " + content);
                return null;
            }
            map.put(index, data);
        }
        return map;
    }


    /**
     * Reschedules only while working, so turning the loop off lets it end after the sample in
     * progress.
     */
    private void schedNextTime() {
        if (mWork.get()) {
            IntentAwareThread.getHandler().postDelayed(mReadTask, mInterval);
        }
    }

    /**
     * Runs on the handler thread once a window may have ended. Each entry older than the window is
     * re-tested against the current loads and removed; if any of them no longer matches, the
     * policy engine is asked to adjust so another case can win. The task reposts itself while
     * entries remain.
     */
    Runnable mCheckValidTimeCacheTask = new Runnable() {
        @Override
        public void run() {
            synchronized (mMinValidTimeCache) {
                if (CamLog.isLevelOn(CamLog.DEBUG)) {
                    CamLog.d(TAG, "----do CheckValidTimeCacheTask---- cache size : " + mMinValidTimeCache.size());
                }

                if (mMinValidTimeCache.size() == 0) {
                    return;
                }

                boolean needRefresh = false;
                long mis;

                final Iterator<Map.Entry<String, ValidItem>> et = mMinValidTimeCache.entrySet().iterator();
                final long nt = now();
                mis = mMinValidTime;

                if (CamLog.isLevelOn(CamLog.DEBUG)) {
                    synchronized (CpuLoadingMonitor.this) {
                        CamLog.d(TAG, "CheckValidTimeCacheTask current loading : " + Arrays.toString(mLoadings));
                    }
                }
                addStatistics("DataUpdate");
                while (et.hasNext()) {
                    Map.Entry<String, ValidItem> entry = et.next();

                    // Strictly greater, so an entry aged exactly mis stays until the next run,
                    // while match already treats that age as expired.
                    if ((nt - entry.getValue().time) > mis) {
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "CheckValidTimeCacheTask " + entry.getValue().attr.getValue() + " was timeout.");
                        }

                        int index = 0;
                        boolean ret = false;
                        CpuloadingAttr attr = entry.getValue().attr;
                        int[] arrays = attr.getArrays();
                        // Relies on the array length that match checked before caching the attr.
                        for (int i = 0; i < mCpuIndex.length * 2; i += 2) {
                            int min = arrays[i];
                            int max = arrays[i + 1];
                            double cur = 0;
                            synchronized (CpuLoadingMonitor.this) {
                                cur = mLoadings[index++];
                            }

                            if (min > 0 || max > 0) {
                                if (cur < 0) {
                                    // Invalid loading, treat as matched so no refresh is triggered
                                    ret = true;
                                    break;
                                }
                                // Check between mix and max
                                if (-1 == min && cur < max) {
                                    // -1 - max
                                    ret = true;
                                } else if (cur >= min && -1 == max) {
                                    ret = true;
                                } else {
                                    ret = (min <= cur) && (cur < max);
                                }
                                if (!ret) {
                                    break;
                                }
                            }
                        }

                        if (!ret) {
                            CamLog.i(TAG, "attr : " + entry.getValue().attr.getValue() + " need refresh ");
                            needRefresh = true;
                        }
                        et.remove();
                    } else {
                        // Check next.
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, entry.getValue().attr.getValue() + " after " + (mis - (nt - entry.getValue().time)) + "ms timeout.");
                        }
                    }
                }

                if (needRefresh) {
                    PolicyEngine.getInstance().adjust("CpuLoadingMinValidTimeOut#" + mMinValidTime);
                }
                if (mMinValidTimeCache.size() > 0) {
                    // Check next.
                    IntentAwareThread.getHandler().removeCallbacks(this);
                    IntentAwareThread.getHandler().postDelayed(this, mis);
                }
            }
        }
    };

    /**
     * Posted on the handler thread, then hands the file read and math to the executor. It first
     * removes its own pending copies so at most one delayed read is queued.
     */
    Runnable mReadTask = new Runnable() {
        @Override
        public void run() {
            IntentAwareThread.getHandler().removeCallbacks(this);

            CameraMindContext.getExecutor().execute(() -> {
                if (mCpuIndex == null || mCpuIndex.length < 1) {
                    CamLog.w(TAG, "Error read cpu index.");
                    return;
                }
                ArrayMap<Integer, CpuStatData> map = parseCpuLoad();

                // On a failed read it returns without rescheduling, so the loop stays idle until
                // the switch event posts it again.
                if (map == null || map.size() == 0) {
                    CamLog.w(TAG, "Parse cpu load data error.");
                    return;
                }

                // The per-core array is indexed by core number. An offline core has no "cpuN"
                // line, so the numbers can skip one; the array reaches the highest core listed and
                // the first core of the last policy, and is refilled with -1 when that changes.
                int cores = mCpuIndex[mCpuIndex.length - 1] + 1;
                for (int core : map.keySet()) {
                    cores = Math.max(cores, core + 1);
                }
                if (mAllCpuLoadings == null || mAllCpuLoadings.length != cores) {
                    mAllCpuLoadings = new double[map.isEmpty() ? 8 : cores];
                    Arrays.setAll(mAllCpuLoadings, index -> -1);
                }

                // The first sample, or one whose core count differs from the previous, only seeds
                // mLastArrayData, so loads are computed only between samples with the same number
                // of cores.
                if (mLastArrayData.size() > 0 && mLastArrayData.size() == map.size()) {
                    // Lookups by i take the map keys as core numbers, as parsed from the "cpuN"
                    // labels. A core missing from either sample has no load, like one not yet read.
                    for (int i = 0; i < mAllCpuLoadings.length; i++) {
                        if (mLastArrayData.get(i) == null || map.get(i) == null) {
                            mAllCpuLoadings[i] = -1;
                            continue;
                        }
                        long lastTotal = mLastArrayData.get(i).total();
                        long lastIdle = mLastArrayData.get(i).idle;

                        long curIdle = map.get(i).idle;
                        long curTotal = map.get(i).total();

                        // Example: an idle delta of 300 over a total delta of 1000 gives 100 * (1
                        // - 0.3) = 70.0.
                        double cpuLoad = 100.0 * (1.0 - (double) (curIdle - lastIdle) / (double) (curTotal - lastTotal));
                        mAllCpuLoadings[i] = cpuLoad;
                    }

                    mLastArrayData.clear();
                    mLastArrayData.putAll(map);


                    boolean needRefresh = false;
                    synchronized (CpuLoadingMonitor.this) {
                        // With one policy its load is the peak over all cores.
                        if (mCpuIndex.length == 1) {
                            double max = 0;
                            for (int i = 0; i < mAllCpuLoadings.length; i++) {
                                if (max < mAllCpuLoadings[i]) {
                                    max = mAllCpuLoadings[i];
                                }
                            }
                            mLoadings[0] = max;
                        } else {
                            // Highest core loading of each cpu policy
                            double max = 0;
                            int index = 1;
                            for (int i = 0; i < mAllCpuLoadings.length; i++) {
                                if (i == mCpuIndex[index]) {
                                    mLoadings[index - 1] = max;
                                    max = 0;
                                    index++;
                                    index = index >= mCpuIndex.length ? mCpuIndex.length - 1 : index;
                                }
                                if (max < mAllCpuLoadings[i]) {
                                    max = mAllCpuLoadings[i];
                                }
                            }

                            mLoadings[index] = max;
                        }
                        // The cast truncates, e.g. 69.8 becomes 69; a scope change in any policy
                        // triggers one refresh.
                        for (int i = 0; i < mLoadings.length; i++) {
                            IntegerThreshold threshold = mThresholdSparseArrays.get(i);
                            if (threshold != null) {
                                int scopeIndex = threshold.getScopeIndex((int) mLoadings[i]);
                                int lastIndex = mLastScopeIndex.get(i, -1);
                                if (scopeIndex != lastIndex) {
                                    needRefresh = true;
                                    mLastScopeIndex.put(i, scopeIndex);
                                }
                            }
                        }
                    }

                    if (needRefresh) {
                        CamLog.i(TAG, "allLoadings : " + Arrays.toString(mAllCpuLoadings));
                        CamLog.i(TAG, "loadings : " + Arrays.toString(mLoadings));
                        CamLog.i(TAG, "----------------------------------------------------");
                        // The reason string carries the new per-policy loads.
                        PolicyEngine.getInstance().adjust("cpuLoading change#" + Arrays.toString(mLoadings));
                    } else {
                        if (CamLog.isLevelOn(CamLog.DEBUG)) {
                            CamLog.d(TAG, "allLoadings : " + Arrays.toString(mAllCpuLoadings));
                            CamLog.d(TAG, "loadings : " + Arrays.toString(mLoadings));
                            CamLog.d(TAG, "----------------------------------------------------");
                        }
                    }
                    schedNextTime();
                } else {
                    // Seeds the baseline and still reschedules, so the next sample can compute
                    // loads.
                    mLastArrayData.clear();
                    mLastArrayData.putAll(map);
                    schedNextTime();
                }
            });
        }
    };

    /**
     * Keeps only lines starting with "cpu", joined with newlines. On a read error it logs and
     * returns what was gathered so far, possibly empty, which parseCpuLoad treats as failure.
     */
    private static String readFileContent(String path) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("cpu")) {
                    builder.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            CamLog.w(TAG, "Read Path " + path + " error.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
        writer.println("        allLoadings : " + Arrays.toString(mAllCpuLoadings));
        writer.println("        loadings : " + Arrays.toString(mLoadings));
    }
}
