package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * 曝光时间
 */
public class ExposureTimerAttr extends MinMaxAtrr {
}
