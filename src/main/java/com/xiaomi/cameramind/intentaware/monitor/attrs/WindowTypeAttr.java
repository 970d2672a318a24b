/*
 * Parses the value as an integer window type in init, passing -1 as the second argument to
 * AttrValueUtil.parseInt. The type is also -1 before init runs.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class WindowTypeAttr extends Attr {
    private int mType = -1;

    @Override
    public void init() throws Exception {
        mType = AttrValueUtil.parseInt(getValue(),-1);
    }

    public int getType(){
        return  mType;
    }

}
