package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 剩余交换内存
 */
public class MemSwapFreeAttr extends MemRangeAttr {
}
