package com.xiaomi.cameramind.intentaware.monitor.attrs;

/**
 * ISO
 */
public class SensitivityAttr extends MinMaxAtrr {
}
