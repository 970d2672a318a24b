/*
 * Keeps the latest action until finish. When that action is a different object from the one last
 * handled, finish reads integers from its value attribute and writes them to background and
 * foreground cpushare system properties.
 */
package com.xiaomi.cameramind.intentaware.executor;

import android.os.SystemProperties;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Action;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CpushareExecutor extends BaseExecutor {
    private static final String TAG = "CpushareExecutor";
    private Action mAction;
    private Action mLastAction;

    @Override
    public boolean doAction(Action action) {
        this.mAction = action;
        // Returns true for every action, and the real work happens in finish.
        return true;
    }

    @Override
    public void finish() {
        if (mLastAction != mAction) {
            // The action is recorded as handled before validation, so an invalid one is not
            // examined again until a different action or a null arrives.
            mLastAction = mAction;
            if (null != mLastAction) {
                Attr attr = mAction.getAttrByName("value");
                if (null == attr || null == attr.getValue()) {
                    CamLog.d(TAG, "invalid value : " + (null == attr ? null : attr.getValue()));
                    return;
                }
                String value = attr.getValue();
                if (null == value) {
                    CamLog.d(TAG, "invalid value : " + attr.getValue());
                    return;
                }
                int[] values = AttrValueUtil.getArray(value);
                // With two or more numbers, the first sets the background factor and the second
                // the foreground factor. Any further numbers are ignored.
                if (values == null || values.length < 2) {
                    CamLog.d(TAG, "invalid value : " + attr.getValue() + " size:" + (values == null ? 0 : values.length));
                    return;
                }
                SystemProperties.set("sys.camera.bgcpushare_factor", "" + values[0]);
                CamLog.d(TAG, "set bg cpushare " +values[0]+ " done.");
                SystemProperties.set("sys.camera.fgcpushare_factor", "" + values[1]);
                CamLog.d(TAG, "set fg cpushare " +values[1]+ " done.");
            } else {
                CamLog.w(TAG, "Gc action was null.");
            }
        }
        mAction = null;
    }
}
