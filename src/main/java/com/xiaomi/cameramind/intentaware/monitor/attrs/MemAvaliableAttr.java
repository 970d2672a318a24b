package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 可用内存
 */
public class MemAvaliableAttr extends MemRangeAttr {
}
