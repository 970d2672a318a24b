package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 缓存
 */
public class MemCacheAttr extends MemRangeAttr {
}
