/*
 * Parses the value as a long duration in init, and getDuration returns 0 until then.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class DurationAttr extends Attr {
    private long mDuration;
    @Override
    public void init() throws Exception {
        mDuration = AttrValueUtil.parseLong(getValue());
    }

    public long getDuration() {
        return mDuration;
    }
}
