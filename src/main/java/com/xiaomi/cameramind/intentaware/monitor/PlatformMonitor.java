/*
 * Lets policy conditions test whether the build is debuggable, by comparing BuildTypeAttr values
 * with Constants.IS_DEBUGGABLE.
 */
package com.xiaomi.cameramind.intentaware.monitor;

import com.xiaomi.cameramind.Constants;
import com.xiaomi.cameramind.intentaware.monitor.attrs.BuildTypeAttr;
import com.xiaomi.cameramind.intentaware.xml.Attr;

import java.io.PrintWriter;

public class PlatformMonitor extends BaseMonitor {

    private static final String TAG = "PlatformMonitor";

    @Override
    public boolean match(Attr attr) {
        // Only the exact strings "debugable" and "undebugable" can match; any other value or
        // attribute type gives false.
        if (attr instanceof BuildTypeAttr) {
            BuildTypeAttr buildTypeAttr = (BuildTypeAttr) attr;
            if ("debugable".equals(buildTypeAttr.getValue()) && Constants.IS_DEBUGGABLE) {
                return true;
            } else if("undebugable".equals(buildTypeAttr.getValue()) && !Constants.IS_DEBUGGABLE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
    }

}
