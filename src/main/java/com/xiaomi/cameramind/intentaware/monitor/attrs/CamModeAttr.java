/*
 * Resolves a camera mode name to a number once parsing ends: the value is looked up as a "camMode"
 * config item in PolicyEngine, and that item's value is parsed as an integer.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.PolicyEngine;
import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;
import com.xiaomi.cameramind.intentaware.xml.Item;

public class CamModeAttr extends Attr {
    public static final String TAG = "CamModeAttr";
    private int mMode = -1;
    @Override
    public void onEndParsed() {
        String modeStr = getValue();
        Item item = PolicyEngine.getInstance().getConfigItem("camMode",modeStr);
        // A missing item, or an item without a value, leaves the mode at -1.
        if(item==null){
            mMode = -1;
            return;
        }
        String modeNum = item.getItemValue();
        if(modeNum==null){
            mMode = -1;
            return;
        }else {
            mMode = AttrValueUtil.parseInt(modeNum);
        }

    }

    /**
     * Does nothing, so the mode is set only in onEndParsed.
     */
    @Override
    public void init() {

    }

    public int getMode(){
        return mMode;
    }
}
