/*
 * Parses a min:max memory range in init through AttrValueUtil.toMemMinMaxArray and stores both
 * bounds divided by 1024. Several Mem* attribute types extend it unchanged.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class MemRangeAttr extends Attr {
    private long mMin = 0;
    private long mMax = 0;

    @Override
    public void onEndParsed() {

    }

    @Override
    public void init() throws Exception {
        Long[] nums = AttrValueUtil.toMemMinMaxArray(getValue());
        if (nums == null || nums.length != 2) {
            throw new Exception("format error:" + getValue());
        }
        // Integer division truncates, so 1500 becomes 1 and -1 becomes 0.
        mMin = nums[0]/1024;
        // A max of -1, whether returned in the array or written after the colon, means there is no
        // upper bound.
        if(nums[1]==-1 || "-1".equals(getValue().split(":")[1].trim())){
            mMax = Long.MAX_VALUE;
        }else {
            mMax = nums[1]/1024;
        }
    }

    public long getMin() {
        return mMin;
    }

    public long getMax() {
        return mMax;
    }
}
