/*
 * Reads a boolean movement condition from the value in init, with true as the default.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class MotionStateAttr extends Attr {
    private boolean mConditionMoving = true;

    @Override
    public void init() throws Exception {
        String conditon = getValue();
        // The match ignores case, and any value other than true or false keeps the default true.
        if(conditon.toLowerCase().equals("true")) {
            mConditionMoving = true;
        }
        else if(conditon.toLowerCase().equals("false")) {
            mConditionMoving = false;
        }
    }

    @Override
    public void onEndParsed() {

    }

    public boolean getCondition() {
        return mConditionMoving;
    }
}
