/*
 * Samples /proc/meminfo on a timer and answers policy conditions about memory sizes. A setting
 * message on the event bus flips mWork and posts the start or stop onto the IntentAwareThread
 * handler. There, mDetectMemInfoTask hands the file read to the CameraMindContext executor, then
 * re-posts itself after mInterval for as long as mWork stays true. Each read fills six long fields
 * in the units the file prints, and match compares them with attribute ranges. Disabling drops the
 * pending task and zeros the fields, which match then treats as no data.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.eventbus.Subscribe;
import com.xiaomi.cameramind.eventbus.ThreadMode;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemAvaliableAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemCacheAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemFreeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemSwapFreeAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemSwapTotalAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.MemTotalAttr;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemInfoMonitor extends BaseMonitor {
    private static final String TAG = "MemInfoMonitor";

    /**
     * Default polling period in milliseconds (2000 ms); it is restored whenever monitoring is
     * turned off.
     */
    private static final long DEFAULT_INTERVAL = 2 * 1000;
    /**
     * Value of "enable" assumed when the message lacks it, so a setting without the flag means
     * off.
     */
    private static final int DEFAULT_STATE = 0;

    private long mMemtotal = 0; //MemTotal in /proc/meminfo total available memory minus the kernel's binary size
    private long mMemFree = 0; //MemFree in /proc/meminfo the sum of LowFree+HighFree
    private long mMemAvaliable = 0; //MemAvailable in /proc/meminfo estimate of how much memory is available for starting new applications, without swapping
    private long mCahed = 0; //Cached in /proc/meminfo in-memory cache for files read from the disk (the page cache). Doesn't include SwapCached
    private long mSwapTotal = 0; //SwapTotal in /proc/meminfo Total amount of swap space available
    private long mSwapFree = 0;//SwapFree in /proc/meminfo Amount of swap space that is currently unused.

    /**
     * Matches one meminfo line: a name before a colon, a size made of word characters, then unit
     * letters. For "Cached:   1234 kB" the name group is "Cached" and the size group is "1234".
     */
    public static final String regStr = "\\s*(?<name>\\S+):\\s+(?<size>\\w+)\\s*[KkBb]+";
    /**
     * Compiled on the first parse and reused for every later line.
     */
    public Pattern   mPattern;
    /**
     * One matcher is reset onto each line in turn, so it carries state between parseOneLine calls
     * and lines must be parsed one at a time.
     */
    private Matcher   mMatcher;

    /**
     * Volatile because it is written on the event and handler threads and read on the executor
     * when the task reschedules itself.
     */
    private volatile long mInterval = DEFAULT_INTERVAL;
    /**
     * getAndSet in onMessageEvent uses this flag to tell a real on/off change from a repeated
     * setting.
     */
    private AtomicBoolean mWork = new AtomicBoolean(false);

    @Subscribe(threadMode = ThreadMode.BACKGROUND_ORDER)
    public boolean onMessageEvent(EventMessage message) {
        // Only the memory setting message is consumed; returning false leaves other messages for
        // other subscribers.
        if (message.what == EventMessage.EventWhat.WHAT_FUNCTION_SWITCH_CHANGE
                && "memoryInfoMonitorSetting".equals(message.name)) {
            final boolean newWork = message.getInt("enable", DEFAULT_STATE) != 0;
            final long newInterval = message.getLong("interval", DEFAULT_INTERVAL);
            // On a real change, the start or stop is posted to the handler so it runs in order
            // with any task runs already queued there.
            if (mWork.getAndSet(newWork) != newWork) {
                CamLog.i(TAG, "New work enable : " + newWork + ", newInterval : " + newInterval);
                //Make sure the order.
                IntentAwareThread.getHandler().post(() -> {
                    if (mWork.get()) {
                        // Use pre interval if newInterval is invaild
                        mInterval = (newInterval > 0) ? newInterval : mInterval;
                        // Starts sampling at once; later runs are spaced by mInterval.
                        IntentAwareThread.getHandler().post(mDetectMemInfoTask);
                    } else {
                        mInterval = DEFAULT_INTERVAL;
                        // Removing the queued run and zeroing the fields makes match return false
                        // until sampling is enabled again.
                        IntentAwareThread.getHandler().removeCallbacks(mDetectMemInfoTask);
                        resetData();
                    }
                });
            } else if (newWork && newInterval > 0 && newInterval != mInterval) {
                CamLog.i(TAG, "NewInterval : " + newInterval);
                // Already enabled with a new positive interval: the value applies at once, and the
                // extra post starts a fresh cycle without doubling it, because each task run first
                // removes any queued copy.
                mInterval = newInterval;
                IntentAwareThread.getHandler().post(mDetectMemInfoTask);
            }
            return true;
        }
        return false;
    }

    private void resetData() {
        mSwapFree = 0;
        mMemtotal = 0;
        mMemFree = 0;
        mCahed = 0;
        mSwapTotal = 0;
        mMemAvaliable = 0;
    }

    /**
     * One sampling step, run on the handler thread. The file read goes to the executor, and the
     * next run is queued only after that read finishes.
     */
    private Runnable mDetectMemInfoTask = new Runnable() {
        @Override
        public void run() {
            if (!mWork.get()) {
                CamLog.i(TAG, "work was false, so not collect mem info");
                return;
            }

            //When enable, disable and enable again, we may get two queued tasks.
            IntentAwareThread.getHandler().removeCallbacks(mDetectMemInfoTask);
            CameraMindContext.getExecutor().execute(() -> {
                refreshMemInfo();
                if (mWork.get()) {
                    // Rescheduling after the read leaves one mInterval delay between the end of
                    // one read and the next task run.
                    IntentAwareThread.getHandler().postDelayed(mDetectMemInfoTask, mInterval);
                } else {
                    // Monitoring was turned off during the read, so the values just read are
                    // cleared instead of kept.
                    resetData();
                }
            });
        }
    };


    /**
     * Each supported attribute is a half-open range: with min 1000 and max 2000, a value of 1000
     * matches and 2000 does not. An unknown attribute type, disabled monitoring or no data yet
     * gives false.
     */
    @Override
    public boolean match(Attr attr) {
        // A nonzero MemTotal is taken as "data has been read".
        if (mMemtotal != 0 && mWork.get()) {
                if (attr instanceof MemTotalAttr) {
                    MemTotalAttr deTotalAttr = (MemTotalAttr) attr;
                    CamLog.d(TAG, " min: " + deTotalAttr.getMin() + " memTotal:"+mMemtotal +" max:" + deTotalAttr.getMax());
                    return deTotalAttr.getMin() <= mMemtotal && mMemtotal < deTotalAttr.getMax();
                } else if (attr instanceof MemCacheAttr) {
                    MemCacheAttr memCacheAttr = (MemCacheAttr) attr;
                    CamLog.d(TAG, " min: " + memCacheAttr.getMin() + " mCahed:"+mCahed +" max:" + memCacheAttr.getMax());
                    return memCacheAttr.getMin() <= mCahed && mCahed < memCacheAttr.getMax();
                } else if (attr instanceof MemFreeAttr) {
                    MemFreeAttr memFreeAttr = (MemFreeAttr) attr;
                    CamLog.d(TAG, " min: " + memFreeAttr.getMin() + " mMemFree:"+mMemFree+" max:" + memFreeAttr.getMax());
                    return memFreeAttr.getMin() <= mMemFree && mMemFree < memFreeAttr.getMax();
                } else if (attr instanceof MemSwapTotalAttr) {
                    MemSwapTotalAttr memSwapTotalAttr = (MemSwapTotalAttr) attr;
                    CamLog.d(TAG, " min: " + memSwapTotalAttr.getMin() + " mSwapTotal:"+mSwapTotal+" max:" + memSwapTotalAttr.getMax());
                    return memSwapTotalAttr.getMin() <= mSwapTotal && mSwapTotal < memSwapTotalAttr.getMax();
                } else if (attr instanceof MemSwapFreeAttr) {
                    MemSwapFreeAttr memSwapFreeAttr = (MemSwapFreeAttr) attr;
                    CamLog.d(TAG, " min: " + memSwapFreeAttr.getMin() + " mSwapFree:"+mSwapFree+" max:" + memSwapFreeAttr.getMax());
                    return memSwapFreeAttr.getMin() <= mSwapFree && mSwapFree < memSwapFreeAttr.getMax();
                } else if (attr instanceof MemAvaliableAttr) {
                    MemAvaliableAttr memAvaliableAttr = (MemAvaliableAttr) attr;
                    CamLog.d(TAG, " min: " + memAvaliableAttr.getMin() + " mMemAvaliable:"+mMemAvaliable+" max:" + memAvaliableAttr.getMax());
                    return memAvaliableAttr.getMin() <= mMemAvaliable && mMemAvaliable < memAvaliableAttr.getMax();
                }
        }
        return false;
    }


    /**
     * Reads the whole file in one call, then parses it; values stay in the units the file reports,
     * which the log labels kB.
     */
    private void refreshMemInfo() {
        String info = FileUtil.readFileContent("/proc/meminfo");
        parseOutput(info);
        CamLog.d(TAG, "MemTotal : " + mMemtotal + "kB, MemFree : " +mMemFree
                + "kB, MemAvailable : " +mMemAvaliable +"KB, Cached : " +mCahed
                +"kB, SwapTotal : " + mSwapTotal + "kB, SwapFree : " +mSwapFree);
    }

    /**
     * Parses each line on its own and adds one "DataUpdate" statistic per full read. A field whose
     * name is absent from the text keeps its previous value.
     */
    private void parseOutput(String meminfo) {
        String parseContent[] = meminfo.split("\n");
        if (parseContent != null) {
            for (String lineData: parseContent) {
                parseOneLine(lineData);
            }
            addStatistics("DataUpdate");
        }
    }

    private void parseOneLine(String lineData) {
        if( mPattern == null ) {
            mPattern = Pattern.compile(regStr);
        }
        if( mMatcher == null ){
            mMatcher = mPattern.matcher(lineData);
        }
        else{
            mMatcher.reset(lineData);
        }
        // find takes the first match in the line, and lines that do not fit the pattern are
        // skipped. Only the six names below are stored; other matched names are ignored.
        if (mMatcher.find()){
            String name = mMatcher.group("name");
            String size = mMatcher.group("size");
            long parsedSize = Long.parseLong(size);
            if (name.trim().equals("MemTotal")) {
                mMemtotal = parsedSize;
            } else if (name.trim().equals("Cached")) {
                mCahed = parsedSize;
            } else if (name.trim().equals("MemFree")) {
                mMemFree = parsedSize;
            }else if (name.trim().equals("MemAvailable")) {
                mMemAvaliable = parsedSize;
            }else if (name.trim().equals("SwapTotal")) {
                mSwapTotal = parsedSize;
            }else if (name.trim().equals("SwapFree")) {
                mSwapFree = parsedSize;
            }
        }
        // Clears the match state before the next line is parsed.
        mMatcher.reset();
    }

    /**
     * Appends the six current values below the base monitor's dump.
     */
    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);

        pw.println("        mMemtotal:      " + mMemtotal);
        pw.println("        mCahed:         " + mCahed);
        pw.println("        mMemFree:       " + mMemFree);
        pw.println("        mMemAvaliable:  " + mMemAvaliable);
        pw.println("        mSwapTotal:     " + mSwapTotal);
        pw.println("        mSwapFree:      " + mSwapFree);
    }
}
