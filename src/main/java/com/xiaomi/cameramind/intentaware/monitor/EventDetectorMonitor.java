/*
 * Matches event-detector attributes by asking EventManager whether any of the listed events is
 * active, and records the first hit so dump can show it. Duration attributes always match.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.intentaware.EventManager;
import com.xiaomi.cameramind.intentaware.monitor.attrs.DurationAttr;
import com.xiaomi.cameramind.intentaware.monitor.attrs.EventDetectorAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;
import java.util.Set;

public class EventDetectorMonitor extends BaseMonitor {
    /**
     * Reset to "unknow" on every call that does not match, so dump reflects the most recent
     * result.
     */
    String mLastEvent = "unknow";

    @Override
    public boolean match(Attr attr) {
        if (attr.getClass() == EventDetectorAttr.class) {
            EventDetectorAttr subAttr = (EventDetectorAttr)attr;
            Set<String> events = subAttr.getEvents();
            // With several active events, the set's iteration order decides which one is recorded.
            for (String event : events) {
                if (EventManager.getInstance().match(event)) {
                    mLastEvent = event;
                    return true;
                }
            }
        } else if (attr.getClass() == DurationAttr.class) {
           // Returns true without touching mLastEvent.
           return true;
        }
        mLastEvent = "unknow";
        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.println("        mLastEvent: " + mLastEvent);
    }
}
