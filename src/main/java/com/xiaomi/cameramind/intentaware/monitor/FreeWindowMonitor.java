/*
 * Holds no state: match rejects every attribute, dump adds nothing to the base output, and the
 * end-of-parse hook does nothing.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;

public class FreeWindowMonitor extends BaseMonitor {
    @Override
    public boolean match(Attr attr) {
        return false;
    }

    @Override
    public void dump(PrintWriter writer) {
        super.dump(writer);
    }

    @Override
    public void onEndParsed() {
    }
}
