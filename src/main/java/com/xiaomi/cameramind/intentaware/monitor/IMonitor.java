/*
 * Every monitor provides config parse lifecycle hooks, a per-tag hook, attribute matching against
 * its live state, a case-match end hook, statistics counted by type name, and a diagnostic dump.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlTag;

import java.io.PrintWriter;
import java.util.HashMap;

public interface IMonitor {
    void onStartParse();

    void onEndParsed();

    void onTagTakePosition(XmlTag tag);

    boolean match(Attr attr);

    void onCaseMatchEnd();

    HashMap<String, Long> getStatistics();

    void dump(final PrintWriter pw);

    void addStatistics(final String statisticsType);
}
