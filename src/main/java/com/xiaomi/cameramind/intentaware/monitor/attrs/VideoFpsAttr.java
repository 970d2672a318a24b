/*
 * Declares an attribute whose init is empty, so it keeps only the raw value.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class VideoFpsAttr extends Attr {
    @Override
    public void init() throws Exception {

    }
}
