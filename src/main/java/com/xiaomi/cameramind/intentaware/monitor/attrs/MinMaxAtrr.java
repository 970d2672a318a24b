/*
 * Package-private base for integer range attributes: init turns the value into an array through
 * AttrValueUtil.toMinMaxArray and keeps its first entry as min and its second as max.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

class MinMaxAtrr extends Attr {

    private int mMin = 0;
    private int mMax = 0;

    @Override
    public void init() throws Exception {
        Integer[] nums = AttrValueUtil.toMinMaxArray(getValue());
        // Anything other than exactly two numbers throws with the raw value, and both bounds stay
        // 0 until init succeeds.
        if (nums == null || nums.length != 2) {
            throw new Exception("format error:" + getValue());
        }
        mMin = nums[0];
        mMax = nums[1];
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }
}
