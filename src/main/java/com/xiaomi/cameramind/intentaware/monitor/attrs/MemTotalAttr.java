package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 物理内存总大小
 */
public class MemTotalAttr extends MemRangeAttr {
}
