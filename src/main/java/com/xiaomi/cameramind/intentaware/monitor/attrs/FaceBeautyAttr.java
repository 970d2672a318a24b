/*
 * Integer min:max range attribute; all parsing and both bounds come from MinMaxAtrr.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

public class FaceBeautyAttr extends MinMaxAtrr {

}
