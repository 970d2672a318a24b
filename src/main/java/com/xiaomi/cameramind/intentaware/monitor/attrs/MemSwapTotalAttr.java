package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 交换内存总大小
 */
public class MemSwapTotalAttr extends MemRangeAttr {
}
