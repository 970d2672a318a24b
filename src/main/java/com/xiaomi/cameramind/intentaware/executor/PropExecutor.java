/*
 * Records the latest action in doAction. In finish, only when that action object differs from the
 * last handled one, it reads the "enable" attribute and logs at debug level when the attribute is
 * missing or not 1; nothing else is done with it. mAction is cleared after each finish, so a
 * finish with no new doAction sees null.
 */
package com.xiaomi.cameramind.intentaware.executor;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.XmlUtil;

public class PropExecutor extends BaseExecutor {
    private static final String TAG = "PropExecutor";

    private Action mAction;
    private Action mLastAction;

    @Override
    public boolean doAction(Action action) {
        mAction = action;
        return true;
    }

    @Override
    public void finish() {
        if (mLastAction != mAction) {
            mLastAction = mAction;
            if (mLastAction == null) {
                CamLog.w(TAG, "Gc action was null.");
            } else {
                Attr enable = mAction.getAttrByName("enable");
                // -1 is the fallback passed to parserInt, so text that does not read as 1 is
                // logged as disabled.
                if (enable == null || 1 != XmlUtil.parserInt(enable.getValue(), -1)) {
                    CamLog.d(TAG,"Enable false value : " +
                            (enable == null ? null : enable.getValue()));
                }
            }
        }
        mAction = null;
    }
}
