/*
 * Default base for executors. finish, onEndParsed and onTagTakePosition do nothing, so subclasses
 * override only the hooks they need. A per-instance map counts named events, and dump prints that
 * map under the concrete class name.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.intentaware.utils.Utils;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.HashMap;

public abstract class BaseExecutor implements IExecutor {
    private HashMap<String, Long> mStatistics = new HashMap<>();

    @Override
    public void finish() {

    }

    @Override
    public void onEndParsed() {

    }

    @Override
    public void onTagTakePosition(XmlTag xmlTag) {

    }

    @Override
    public void dump(PrintWriter pw) {
        pw.println("\ndump of " + getClass().getName());
        pw.println("    Exception Cnt:" + Utils.convertMapToString(mStatistics));
    }

    @Override
    public HashMap<String, Long> getStatistics() {
        return mStatistics;
    }

    @Override
    public void addStatistics(String key) {
        // A missing key starts at 1, and an existing count is incremented and written back,
        // because a boxed Long cannot be changed in place.
        Long value = mStatistics.get(key);
        if (value != null) {
            value = value + 1;
        } else {
            value = 1L;
        }
        mStatistics.put(key, value);
    }
}
