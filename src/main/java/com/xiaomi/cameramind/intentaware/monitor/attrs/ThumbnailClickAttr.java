/*
 * Parses the value as an integer monitor delay in init, and getMonitorDelayTime returns 0 until
 * then. No unit is applied here.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class ThumbnailClickAttr extends Attr {
    private int mMonitorDelayTime = 0;
    @Override
    public void onEndParsed() {

    }

    @Override
    public void init() throws Exception {
        mMonitorDelayTime = AttrValueUtil.parseInt(getValue());
    }

    public int getMonitorDelayTime(){
        return mMonitorDelayTime;
    }
}
