/*
 * Parses the value into an integer array in init and rejects it unless it holds an even, non-zero
 * count of numbers.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.utils.AttrValueUtil;
import com.xiaomi.cameramind.intentaware.xml.Attr;

public class CpuloadingAttr extends Attr {

    private int[] mArrays;

    @Override
    public void init() throws Exception {
        int[] nums = AttrValueUtil.getArray(getValue());
        // Four numbers pass, while three numbers, or none at all, throw an exception that carries
        // the raw value.
        if (nums == null || nums.length == 0 || nums.length % 2 != 0) {
            throw new Exception("format error:" + getValue());
        }
        mArrays = nums;
    }

    /**
     * Returns the stored array itself, or null before init succeeds.
     */
    public int[] getArrays() {
        return mArrays;
    }
}
