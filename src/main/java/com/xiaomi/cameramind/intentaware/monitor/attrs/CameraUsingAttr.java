/*
 * Stores the value trimmed and lower-cased as a condition string, so " Open " becomes "open". The
 * string is empty until init runs.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CameraUsingAttr extends Attr {
    private String mAttrCondition = "";
    @Override
    public void onEndParsed() {
    }

    @Override
    public void init() throws Exception {
        mAttrCondition = getValue().trim().toLowerCase();
    }

    public String getCondition() {
        return mAttrCondition;
    }
}
