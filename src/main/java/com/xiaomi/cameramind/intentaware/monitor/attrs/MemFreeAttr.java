package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 空闲内存
 */
public class MemFreeAttr extends MemRangeAttr {
}
