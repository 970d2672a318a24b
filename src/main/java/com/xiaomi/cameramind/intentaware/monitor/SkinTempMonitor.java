/*
 * Polls a sysfs skin-temperature file on a timer and turns each reading into threshold crossings
 * that policy rules can match. Parsing callbacks collect per-app temperature bounds into a
 * threshold set and a temperature-to-packages map, and onEndParsed turns that map into a list of
 * records sorted by temperature. A settings message starts or stops the polling task. The task
 * reads the file on an executor, marks the records crossed since the last reading as ascending or
 * descending with increasing timestamps, and asks the policy engine to re-evaluate when a crossed
 * record covers the top app. match then compares the latest reading and the newest crossed record
 * with a rule's bounds, and every change to the record list, the last record and the current
 * reading happens under the lock on mTempRecordList.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import android.os.SystemClock;
import android.util.Pair;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.InfoCollector;
import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SkinTempAtrr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.SkinTempUpSpeedAtrr;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.utils.IntegerThreshold;
import com.xiaomi.cameramind.intentaware.xml.App;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Case;
import com.xiaomi.cameramind.intentaware.xml.Item;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;
import com.xiaomi.cameramind.utils.TextUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SkinTempMonitor extends BaseMonitor {
    private static final String TAG = "SkinTempMonitor";
    private static final int DEFAULT_STATE = 0;
    private static final long DEFAULT_INTERVAL = 5 * 1000;
    /**
     * One record per configured bound, sorted by ascending temperature in onEndParsed; the list
     * also serves as the lock for the temperature state shared by the handler thread, the read
     * executor and match.
     */
    private final ArrayList<TempRecord> mTempRecordList = new ArrayList<>();
    long lastReadTime = 0;
    /**
     * Latest positive reading from the skin file; 0 (DEFAULT_STATE) means no reading since the
     * monitor was reset, and match then never matches.
     */
    private AtomicInteger mCurrentSkinTemp = new AtomicInteger(DEFAULT_STATE);
    /**
     * Record crossed most recently; null until the first reading after a parse or reset, which
     * then picks a starting record instead of walking from a previous one.
     */
    private TempRecord mLastTempRecord;
    /**
     * Holds every positive rule bound after scaling, and is asked for the pair of bounds around
     * each new reading.
     */
    private IntegerThreshold mSkinTempThresholds = new IntegerThreshold();
    private IntegerThreshold mSkinTempUpSpeedThresholds = new IntegerThreshold();
    private int mLastSkinTempUpSpeedScopeIndex = -1;
    /**
     * Temperature bound to package names, filled only while parsing; onEndParsed hands each set to
     * a record and then clears the map, so the records keep the sets.
     */
    private HashMap<Integer, HashSet<String>> mTempApps = new HashMap<>();
    /**
     * Set by the settings message; when false, the next scheduling attempt resets the data instead
     * of posting another read.
     */
    private AtomicBoolean mDetectSkinTempWork = new AtomicBoolean(false);
    /**
     * Milliseconds between reads; set from configuration or the settings message, and put back to
     * five seconds on disable.
     */
    private volatile long mScanSkinIntervalTime = DEFAULT_INTERVAL;
    private String mSkinTempPath = "/sys/class/thermal/thermal_message/board_sensor_temp";
    /**
     * Runs on the IntentAwareThread handler but does the file read and all threshold bookkeeping
     * on the shared executor, which then posts the task again with a delay.
     */
    private Runnable mDetectSkinTempTask = new Runnable() {
        @Override
        public void run() {
            // Drops any delayed copy, so a direct post from the settings message does not leave
            // two reading chains running.
            IntentAwareThread.getHandler().removeCallbacks(mDetectSkinTempTask);
            CameraMindContext.getExecutor().execute(() -> {
                String content = FileUtil.readOneLine(mSkinTempPath);
                int temp = AttrValueUtil.parseInt(content);
                // Only a positive reading is processed; otherwise the content is logged and the
                // next read is still scheduled.
                if (temp > 0) {
                    int lastTemp = mCurrentSkinTemp.get();
                    // An unchanged reading cannot cross any bound, so it only reschedules.
                    if (temp == lastTemp) {
                        schedNextReadTempValue();
                        return;
                    }
                    CamLog.i(TAG, "temp : " + temp + ", lastTemp : " + lastTemp);
                    DBManager.getInstance().writeDBlog("temp : " + temp + ", lastTemp : " + lastTemp);
                    // Taken outside the lock; the code below treats first as the bound below the
                    // reading and second as the one above, and a null pair leads to the branch
                    // that falls back to getScope(0).
                    Pair<Integer, Integer> threshold = mSkinTempThresholds.getNearScope(temp);
                    boolean needRefresh = false;
                    synchronized (mTempRecordList) {
                        mCurrentSkinTemp.set(temp);
                        if (threshold != null) {
                            // A last record equal to one of these bounds is re-marked in the
                            // direction the reading now lies from it, while a last record outside
                            // the pair means several bounds were crossed since the previous
                            // reading.
                            int first = threshold.first, second = threshold.second;
                            if (mLastTempRecord != null) {
                                if (first == mLastTempRecord.temp) {
                                    // last record is the lower bound: mark it as ascending
                                    if (mLastTempRecord.direct != TempDirection.ASC_ORDER) {
                                        mLastTempRecord.time = nowTime();
                                        mLastTempRecord.direct = TempDirection.ASC_ORDER;
                                        // A policy refresh is requested only when the crossed
                                        // record lists the top app or the __DEFAULT__ entry.
                                        if (mLastTempRecord.apps.contains(getTopAppName()) || mLastTempRecord.apps.contains("__DEFAULT__")) {
                                            PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                        }
                                    }
                                } else if (second == mLastTempRecord.temp){
                                    // last record is the upper bound: mark it as descending
                                    if (mLastTempRecord.direct != TempDirection.DESC_ORDER) {
                                        mLastTempRecord.time = nowTime();
                                        mLastTempRecord.direct = TempDirection.DESC_ORDER;
                                        if (mLastTempRecord.apps.contains(getTopAppName()) || mLastTempRecord.apps.contains("__DEFAULT__")) {
                                            PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                        }
                                    }
                                } else if (mLastTempRecord.temp > second){
                                    // step : 50 60 87 and last temp is 90
                                    // new temp -> 87 : convert some recode to decs order, the recode between 87 ~ last index;
                                    Pair<Integer, Integer> indexes = findTempRecordIndex(mLastTempRecord.temp, second);
                                    int startIndex = indexes.first;
                                    int endIndex = indexes.second;
                                    long time = nowTime();
                                    boolean needRefresh1 = false;
                                    // Walks from the last record down to the bound above the new
                                    // reading, marking each DESC. Example with records 40000,
                                    // 50000, 60000: last record 60000 and bounds (40000, 50000)
                                    // give indexes (2, 1), so 60000 then 50000 are marked and
                                    // 50000 becomes the last record.
                                    for (int i = startIndex; i >= endIndex; i--) {
                                        TempRecord temps = mTempRecordList.get(i);
                                        temps.time = time;
                                        temps.direct = TempDirection.DESC_ORDER;
                                        if (!needRefresh1) {
                                            needRefresh1 = temps.apps.contains(getTopAppName()) || temps.apps.contains("__DEFAULT__");
                                        }
                                        // The record marked last, the one nearest the reading,
                                        // gets the highest timestamp, so findNearTempRecord and
                                        // findTempRecords return it first.
                                        time++;
                                    }
                                    mLastTempRecord = mTempRecordList.get(endIndex);
                                    if (needRefresh1) {
                                        PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                    }
                                } else if (mLastTempRecord.temp < first) {
                                    // step : 50 60 87 last temp is 40
                                    // new temp -> 60 : convert some recode to asc order, last index ~ index of 60 ;
                                    Pair<Integer, Integer> indexes = findTempRecordIndex(mLastTempRecord.temp, first);
                                    int startIndex = indexes.first;
                                    int endIndex = indexes.second;
                                    long time = nowTime();
                                    boolean needRefresh1 = false;
                                    // Mirror of the descending walk: with records 40000, 50000,
                                    // 60000, last record 40000 and bounds (50000, 60000), indexes
                                    // (0, 1) mark 40000 then 50000 as ASC, and 50000 becomes the
                                    // last record.
                                    for (int i = startIndex; i <= endIndex; i++) {
                                        TempRecord temps = mTempRecordList.get(i);
                                        temps.time = time;
                                        temps.direct = TempDirection.ASC_ORDER;
                                        if (!needRefresh1) {
                                            needRefresh1 = temps.apps.contains(getTopAppName()) || temps.apps.contains("__DEFAULT__");
                                        }
                                        time++;
                                    }
                                    mLastTempRecord = mTempRecordList.get(endIndex);
                                    if (needRefresh1) {
                                        PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                    }
                                }
                            } else {
                                // First reading after a parse or reset: with no previous record
                                // the walk starts at the bottom of the sorted list.
                                long time = nowTime();
                                int index = findTempRecordIndex(first);
                                // Marks every record strictly below first's index as ASC with
                                // rising timestamps; the record at that index becomes the last
                                // record without being marked here.
                                for(int i=0; i<index; i++) {
                                    TempRecord temps = mTempRecordList.get(i);
                                    temps.time = time;
                                    temps.direct = TempDirection.ASC_ORDER;
                                    if (!needRefresh) {
                                        needRefresh = temps.apps.contains(getTopAppName()) || temps.apps.contains("__DEFAULT__");
                                    }
                                    time++;
                                }
                                mLastTempRecord = mTempRecordList.get(index);
                                if (needRefresh) {
                                    PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                }
                                schedNextReadTempValue();
                                return;
                            }
                        } else {
                            // No pair surrounds the reading; getScope(0) supplies the bound to
                            // descend to, and a negative result ends polling.
                            int step = mSkinTempThresholds.getScope(0);
                            if (step >= 0) {
                                // Without a previous record, the lowest record in the sorted list
                                // is taken as crossed downward.
                                if (mLastTempRecord == null) {
                                    mLastTempRecord = mTempRecordList.get(0);
                                    mLastTempRecord.time = nowTime();
                                    mLastTempRecord.direct = TempDirection.DESC_ORDER;
                                    schedNextReadTempValue();
                                    return;
                                }
                                if (mLastTempRecord.temp == step) {
                                    if (mLastTempRecord.direct != TempDirection.DESC_ORDER) {
                                        mLastTempRecord.direct = TempDirection.DESC_ORDER;
                                        mLastTempRecord.time = nowTime();
                                        if (mLastTempRecord.apps.contains(getTopAppName()) || mLastTempRecord.apps.contains("__DEFAULT__")) {
                                            PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                        }
                                    }
                                } else {
                                    // Finds the indexes of step and of the last record, then walks
                                    // from the last record down to step marking each DESC, so step
                                    // ends as the newest record and the new last record.
                                    Pair<Integer, Integer> indexes = findTempRecordIndex(step, mLastTempRecord.temp);
                                    int startIndex = indexes.second;
                                    int endIndex = indexes.first;
                                    long time = nowTime();
                                    boolean needRefresh1 = false;
                                    for (int i = startIndex; i >= endIndex; i--) {
                                        TempRecord temps = mTempRecordList.get(i);
                                        temps.time = time;
                                        temps.direct = TempDirection.DESC_ORDER;
                                        if (!needRefresh1) {
                                            needRefresh1 = temps.apps.contains(getTopAppName()) || temps.apps.contains("__DEFAULT__");
                                        }
                                        time++;
                                    }
                                    mLastTempRecord = mTempRecordList.get(endIndex);
                                    if (needRefresh1) {
                                        PolicyEngine.getInstance().adjust("skinTempChange#" + temp);
                                    }
                                }
                                schedNextReadTempValue();
                                return;
                            } else {
                                // Returns without scheduling, so reads stop until a settings
                                // message posts the task again.
                                CamLog.w(TAG, "Temp was empty, stop read temp.");
                                return;
                            }
                        }
                    }
                    schedNextReadTempValue();
                } else {
                    CamLog.w(TAG, "skin path : " + mSkinTempPath + ", error content : " + content);
                }
                // schedNextReadTempValue cancels any pending post before posting, so reaching it
                // twice still leaves a single delayed read.
                schedNextReadTempValue();
            });
            // Counted on the handler thread when the read is handed off, not when it completes.
            addStatistics("DataUpdate");
        }
    };

    /**
     * Only Case tags carry the temperature attributes handled here; each of their attributes goes
     * through onTempAttr.
     */
    @Override
    public void onTagTakePosition(XmlTag tag) {
        if (tag == null) {
            return;
        }
        if (!(tag instanceof Case)) {
            return;
        }
        ArrayList<Attr> attrs = tag.getAttrs();
        if (attrs != null && attrs.size()> 0) {
            for (int i=0; i<attrs.size(); i++) {
                Attr attr = attrs.get(i);
                onTempAttr(attr);
            }
        }
    }

    /**
     * Registers rule bounds during parsing. A skin-temperature attribute counts only when it sits
     * under an App tag, whose package is filed under each positive bound.
     */
    private void onTempAttr(Attr attr) {
        if (attr.getName() == null) {
            return;
        }
        if (attr instanceof SkinTempAtrr) {
            SkinTempAtrr tempAttr = (SkinTempAtrr) attr;
            int min = tempAttr.getMin();
            int max = tempAttr.getMax();
            App app = tempAttr.getXmlTag().getParentXmlTag(App.class);
            if (app == null) {
                return;
            }
            String packageName = app.getPackageName();
            // Bounds below 1000 are taken as whole degrees: 45 becomes 45000. A bound of -1
            // becomes -1000 and is then skipped by the positive checks below.
            if (max < 1000) {
                max = max*1000;
            }
            if (min < 1000) {
                min = min*1000;
            }
            if (min > 0) {
                HashSet<String> apps = mTempApps.computeIfAbsent(min, k->new HashSet<String>());
                apps.add(packageName);
                mSkinTempThresholds.addThreshold(min);
            }
            if (max > 0) {
                HashSet<String> apps = mTempApps.computeIfAbsent(max, k->new HashSet<String>());
                apps.add(packageName);
                mSkinTempThresholds.addThreshold(max);
            }
        } else if (attr instanceof SkinTempUpSpeedAtrr) {
            // Speed bounds are added as given, with no scaling or positivity check.
            SkinTempUpSpeedAtrr tempSpeedAttr = (SkinTempUpSpeedAtrr) attr;
            mSkinTempUpSpeedThresholds.addThreshold(tempSpeedAttr.getMin());
            mSkinTempUpSpeedThresholds.addThreshold(tempSpeedAttr.getMax());
        }
    }

    /**
     * Clears parse results before a new parse; the record list is kept until onEndParsed rebuilds
     * it.
     */
    @Override
    public void onStartParse() {
        mSkinTempThresholds.clear();
        mSkinTempUpSpeedThresholds.clear();
        mTempApps.clear();
    }

    /**
     * Handles the skinTempMonitorSetting switch and returns true only for it; starting, stopping
     * and interval changes all act through the handler.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage message){
        if ( message.what == EventMessage.EventWhat.WHAT_FUNCTION_SWITCH_CHANGE
                && "skinTempMonitorSetting".equals(message.name) ) {
            // A missing enable reads as 0 (off); a missing interval reads as the five-second
            // default.
            boolean enable = message.getInt("enable", DEFAULT_STATE) != 0;
            final long newInterval = message.getLong("interval", DEFAULT_INTERVAL);
            // getAndSet records the new state at once, so only a real on/off transition starts or
            // stops the task; a repeated enable with a new positive interval takes the branch
            // below instead.
            if (enable != mDetectSkinTempWork.getAndSet(enable)) {
                CamLog.i(TAG, "New work enable : " + enable + ", newInterval : " + newInterval);
                IntentAwareThread.getHandler().post(()-> {
                    synchronized (mTempRecordList) {
                        if (enable) {
                            // A non-positive interval keeps the current one.
                            mScanSkinIntervalTime = newInterval > 0 ? newInterval : mScanSkinIntervalTime;
                            IntentAwareThread.getHandler().post(mDetectSkinTempTask);
                        } else {
                            // Disabling restores the default interval, cancels the pending read
                            // and clears readings and crossing marks; a read already on the
                            // executor also resets the data when it tries to reschedule.
                            mScanSkinIntervalTime = DEFAULT_INTERVAL;
                            IntentAwareThread.getHandler().removeCallbacks(mDetectSkinTempTask);
                            resetData();
                        }
                    }
                });
            } else if (enable && newInterval > 0 && newInterval != mScanSkinIntervalTime) {
                // Posting at once makes the task cancel the old delayed read and schedule the next
                // one with the new interval.
                CamLog.i(TAG, "NewInterval : " + newInterval);
                mScanSkinIntervalTime = newInterval;
                IntentAwareThread.getHandler().post(mDetectSkinTempTask);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the monitor to its no-reading state: current temperature 0, every record untouched
     * (time -1, ASC) and no last record.
     */
    private void resetData() {
        synchronized (mTempRecordList) {
            mCurrentSkinTemp.set(DEFAULT_STATE);
            cleanAllTimeRecord();
            mLastTempRecord = null;
        }
    }

    /**
     * Applies the skinTemp system configuration, then rebuilds the record list from the bounds
     * gathered during parsing.
     */
    @Override
    public void onEndParsed() {
        Item item = PolicyEngine.getInstance().getConfigItem("system_configuration", "skinTemp");
        if (item != null) {
            for (Attr attr : item.getAttrs()) {
                if ("path".equals(attr.getName())){
                    mSkinTempPath = attr.getValue();
                } else if ("intervalTime".equals(attr.getName())) {
                    int intervalTime = AttrValueUtil.parseInt(attr.getValue());
                    if (intervalTime > 0) {
                        // Values under 50 are treated as seconds: 5 becomes 5000 ms, while 100
                        // stays 100 ms. Non-positive values keep the previous interval.
                        if (intervalTime < 50) {// assume that it is second
                            intervalTime = intervalTime*1000;
                        }
                        mScanSkinIntervalTime = intervalTime;
                    }
                }
            }
        }
        CamLog.i(TAG, "skin path : " + mSkinTempPath + ", interval time : " + mScanSkinIntervalTime + "ms");
        synchronized (mTempRecordList) {
            mTempRecordList.clear();
            Iterator<Map.Entry<Integer, HashSet<String>>> itor = mTempApps.entrySet().iterator();
            while (itor.hasNext()) {
                Map.Entry<Integer, HashSet<String>> entry = itor.next();
                int temp = entry.getKey();
                HashSet<String> apps = entry.getValue();
                TempRecord tempRecord = new TempRecord();
                tempRecord.temp = temp;
                // Time -1 marks a record no reading has crossed; findTempRecords skips it because
                // it requires a time above 0.
                tempRecord.time = -1;
                tempRecord.apps = apps;
                mTempRecordList.add(tempRecord);
            }
            // Ascending order makes an index range between two bounds cover exactly the bounds
            // that lie between them.
            mTempRecordList.sort(new Comparator<TempRecord>() {
                @Override
                public int compare(TempRecord o1, TempRecord o2) {
                    return o1.temp - o2.temp;
                }
            });
            // Cleared so the next reading chooses a starting record from the new list.
            mLastTempRecord = null;
        }
        CamLog.i(TAG, "mSkinTempThresholds : " + mSkinTempThresholds);
        CamLog.i(TAG, "mTempApps : " + mTempApps);
        CamLog.i(TAG, "mTempRecordList : " + mTempRecordList);
        // Only the map is cleared; the package sets now belong to the records.
        mTempApps.clear();
    }

    /**
     * Answers whether the current reading satisfies a skin-temperature attribute for the top app;
     * every other attribute type returns false.
     */
    @Override
    public boolean match(Attr attr) {
        if(attr instanceof  SkinTempAtrr) {
            CamLog.d(TAG, "skintemp attr match be called");
            if (!mDetectSkinTempWork.get()) {
                CamLog.d(TAG, "not match, Not enable temp detect");
                return false;
            }
            SkinTempAtrr atrr = (SkinTempAtrr) attr;
            synchronized (mTempRecordList) {
                int temp = mCurrentSkinTemp.get();
                CamLog.d(TAG, "match current temp:" + temp);
                if(temp == DEFAULT_STATE){
                    CamLog.d(TAG, "not match, Not start detect work");
                    return false;
                }

                String topAppName = getTopAppName();
                // Newest record for the top app or __DEFAULT__; it is null only when no record
                // lists either, which fails the match.
                TempRecord tempRecord = findNearTempRecord(topAppName);
                if (tempRecord == null) {
                    CamLog.w(TAG, "Can not find temp record for " + topAppName);
                    return false;
                }
                CamLog.d(TAG, "match current tempRecord.temp : " + tempRecord.temp );
                int first = atrr.getMin();
                int second = atrr.getMax();
                // Bounds below 1000 are whole degrees, scaled as onTempAttr scales the thresholds.
                if (first != -1 && first < 1000) first = first * 1000;
                if (second != -1 && second < 1000) second = second * 1000;
                CamLog.d(TAG, "attr first:" + first + " second:" + second);
                // A bound of -1 is open: min -1 with max 40 matches any reading below 40000, and
                // max -1 with min 40 matches 40000 and above.
                if (-1 == first && temp < second) {
                    CamLog.d(TAG, "match, first:" + first + " second:" + second);
                    return true;
                } else if(-1 == first){
                   return false;
                }
                else if (temp >= first && second == -1) {
                    CamLog.d(TAG, "match, first:" + first + " second:" + second);
                    return true;
                } else if(-1 == second){
                    return false;
                }else if (first < second) {
                    // Ordinary band: min 40 and max 45 match readings from 40000 up to but not
                    // including 45000.
                    if (temp >= first && temp < second) {
                        return true;
                    }
                } else {
                    // min above max describes a cooling band: it matches only when the reading
                    // lies in [second, first) and the skin reached it by falling from first or
                    // higher.
                    List<TempRecord> temps = findTempRecords(topAppName);
                    if (!temps.isEmpty()) {
                        boolean inRange = false;
                        StringBuilder sbuf = new StringBuilder();
                        Iterator<TempRecord> itor = temps.iterator();
                        while (itor.hasNext()) {
                            TempRecord record = itor.next();
                            sbuf.append(record.temp).append(", ");
                            // Records are scanned newest first. Hitting second on the way up, or
                            // any record below second, ends the scan without a match. Example: min
                            // 45, max 40 and a reading of 42000 match when the newest record is
                            // 45000, but not when it is 40000 marked ASC.
                            if (record.temp == second && record.direct == TempDirection.ASC_ORDER) {
                                break;
                            }
                            if (record.temp < second) {
                                break;
                            }
                            if (record.temp >= first) {
                                inRange = true;
                                sbuf.append(record.temp).append(" matched.");
                                break;
                            }
                        }
                        CamLog.d(TAG, "match process " + sbuf.toString() + ", match : " + inRange + ", temp : "
                                + temp + ", first : " + first + " second : " + second);
                        if (inRange && first > temp && temp >= second) {
                            return true;
                        }
                    }
                }
            }
            CamLog.d(TAG, "not match, not in range ");
            return false;
        }
        CamLog.i(TAG, "skinTemp not match");
        return false;
    }

    private void cleanTimeRecord(String pckName) {
        synchronized (mTempRecordList) {
            Iterator<TempRecord> itor = mTempRecordList.iterator();
            while (itor.hasNext()) {
                TempRecord record = itor.next();
                if (TextUtils.isEmpty(pckName) || record.apps.contains(pckName)) {
                    record.time = -1;
                    record.direct = TempDirection.ASC_ORDER;
                }
            }
        }
    }

    private void cleanAllTimeRecord() {
        synchronized (mTempRecordList) {
            Iterator<TempRecord> itor = mTempRecordList.iterator();
            while (itor.hasNext()) {
                TempRecord record = itor.next();
                record.time = -1;
                record.direct = TempDirection.ASC_ORDER;
            }
        }
    }

    /**
     * Records for the package or __DEFAULT__ that some reading has crossed (time above 0), newest
     * first. Its caller, match, holds the mTempRecordList lock.
     */
    private List<TempRecord> findTempRecords(String pckName) {
        ArrayList<TempRecord> records = new ArrayList<>();
        Iterator<TempRecord> itor = mTempRecordList.iterator();
        while (itor.hasNext()) {
            TempRecord record = itor.next();

            if((record.apps.contains(pckName) || record.apps.contains("__DEFAULT__")) && record.time > 0) {
                records.add(record);
            }
        }
        records.sort(new Comparator<TempRecord>() {
            @Override
            public int compare(TempRecord r1, TempRecord r2) {
                return r1.time == r2.time ? 0 : (r1.time > r2.time ? -1 : 1);
            }
        });
        return records;
    }

    /**
     * Latest-timestamped record for the package or __DEFAULT__. Starting maxTime at -2 lets
     * untouched records with time -1 qualify, and the strict comparison keeps the first in list
     * order, the lowest temperature, when timestamps tie.
     */
    private TempRecord findNearTempRecord(String pckName) {
        TempRecord foundRecord = null;
        long maxTime = -2;
        Iterator<TempRecord> itor = mTempRecordList.iterator();
        TempRecord record;
        while (itor.hasNext()) {
            record = itor.next();
            if((record.apps.contains(pckName) || record.apps.contains("__DEFAULT__")) && record.time > maxTime) {
                maxTime = record.time;
                foundRecord = record;
            }
        }
        return  foundRecord;
    }

    /**
     * Returns the indexes of firstTemp and secondTemp, each -1 when absent, stopping once both are
     * found; when the two temperatures are equal only the first index is filled.
     */
    private Pair<Integer, Integer> findTempRecordIndex(int firstTemp, int secondTemp) {
        int idx, startIndex=-1, endIndex=-1;
        int size = mTempRecordList.size();
        for (idx=0; idx < size; idx++) {
            TempRecord record = mTempRecordList.get(idx);
            if (record.temp == firstTemp) {
                startIndex = idx;
            } else if (record.temp == secondTemp) {
                endIndex = idx;
            }
            if (startIndex >=0 && endIndex >=0) {
                break;
            }
        }
        return Pair.create(startIndex, endIndex);
    }

    /**
     * Index of the first record with this temperature, or -1.
     */
    private int findTempRecordIndex(int temp) {
        int idx=-1;
        int size = mTempRecordList.size();
        for (int i=0; i < size; i++) {
            TempRecord record = mTempRecordList.get(i);
            if (record.temp == temp) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private String getTopAppName(){
        return InfoCollector.getInstance().getTopAppPackageName();
    }

    /**
     * Milliseconds since boot from a monotonic clock, so stamps only grow and comparing them
     * orders crossings.
     */
    private long nowTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Stopping here when disabled also clears the readings, so a read that finishes after disable
     * leaves no stale state.
     */
    private void schedNextReadTempValue() {
        if (!mDetectSkinTempWork.get()) {
            resetData();
            CamLog.w(TAG, "schedNextReadTempValue work false." );
            return;
        }
        IntentAwareThread.getHandler().removeCallbacks(mDetectSkinTempTask);
        IntentAwareThread.getHandler().postDelayed(mDetectSkinTempTask, mScanSkinIntervalTime);
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        detect skin temp work : " + mDetectSkinTempWork.get());
        pw.println("        ScanSkinIntervalTime : " + mScanSkinIntervalTime);
        pw.println("        CurrentSkinTemp : " + mCurrentSkinTemp.get());
        pw.println("        SkinTempThresholds : " + mSkinTempThresholds.toString());
        if (mLastTempRecord != null) {
            pw.println("        LastTempRecord : " + mLastTempRecord.toString());
        }
    }

    /**
     * One configured bound: its temperature, when a reading last crossed it (-1 if never), in
     * which direction, and the packages whose rules use it.
     */
    static class TempRecord {
        int temp;
        long time;
        TempDirection direct = TempDirection.ASC_ORDER;
        HashSet<String> apps;

        public TempRecord() {
        }

        @Override
        public String toString() {
            return "TempRecord{" +
                    "temp=" + temp +
                    ", time=" + time +
                    ", direct=" + direct +
                    ", mApps=" + apps +
                    '}';
        }

        /**
         * Equality looks only at temperature; the list holds one record per distinct bound because
         * the records come from map keys.
         */
        @Override
        public boolean equals(Object obj) {
            if(obj == null){
                return false;
            }
            if(this == obj){
                return true;
            }
            if(obj.getClass() == TempRecord.class){
                TempRecord record = (TempRecord) obj;
                return this.temp == record.temp;
            } else {
                return false;
            }
        }
    }

    /**
     * Direction of a record's last crossing: ASC when the reading rose past it, DESC when it fell
     * past it.
     */
    enum TempDirection {
        ASC_ORDER,
        DESC_ORDER
    }

}
