/*
 * Parses the attribute value as an integer charging condition in init, and getCharging returns
 * that number.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class BatteryChargingAttr extends Attr {
    /**
     * Stays -1 until init runs.
     */
    private int mCharging = -1;

    @Override
    public void onEndParsed() {
    }

    @Override
    public void init() throws Exception {
        mCharging = AttrValueUtil.parseInt(getValue());
    }

    public int getCharging() {
        return mCharging;
    }
}
