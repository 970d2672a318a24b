/*
 * Parses the value as an integer screen state in init. The constants give 0, 1 and 2 the names
 * off, doze and on.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class ScreenStateAttr extends Attr {


    public final int SCREEN_OFF = 0;
    public final int SCREEN_DOZE = 1;
    public final int SCREEN_ON = 2;

    /**
     * Holds 0, meaning off, until init runs.
     */
    private int mConditionState = SCREEN_OFF;

    @Override
    public void init() throws Exception {
        mConditionState = AttrValueUtil.parseInt(getValue());
    }

    @Override
    public void onEndParsed() {

    }

    public int getConditionState() {
        return mConditionState;
    }
}
