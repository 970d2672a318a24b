package com.xiaomi.cameramind.intentaware.monitor.attrs;

public class FaceDetectedAttr extends com.xiaomi.cameramind.intentaware.monitor.attrs.MinMaxAtrr {

}
