/*
 * Base for the monitors. It provides empty parse and case-match hooks and a per-key counter map
 * for statistics, and its dump prints the class name and those counters. Subclasses call
 * super.dump first and then append their own lines. On finalization it unregisters the instance
 * from the application's event bus.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.HashMap;

public abstract class BaseMonitor implements IMonitor {
    private HashMap<String, Long> mStatistics = new HashMap<>();

    protected void finalize() throws Throwable {
        super.finalize();
        CameraMindContext.getEventBus().unregister(this);
    }

    @Override
    public void onStartParse() {
    }

    @Override
    public void onEndParsed() {

    }

    @Override
    public void onTagTakePosition(XmlTag tag) {
    }

    @Override
    public void dump(PrintWriter pw) {
        pw.println("\ndump of " + this.getClass().getName());
        pw.println("    Statistics: " + Utils.convertMapToString(mStatistics));
    }

    @Override
    public void onCaseMatchEnd() {
    }

    @Override
    public HashMap<String, Long> getStatistics() {
        // Hands out the live map itself, so callers see later counter updates.
        return mStatistics;
    }

    @Override
    public void addStatistics(String key) {
        // The first call for a key stores 1 and each later call adds one, so three "DataUpdate"
        // calls leave 3.
        Long cnt = mStatistics.get(key);
        if (cnt != null) {
            cnt = cnt + 1;
        } else {
            cnt = 1L;
        }
        mStatistics.put(key, cnt);
    }
}
