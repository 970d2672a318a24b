/*
 * Declares an attribute type whose init and onEndParsed hooks are both empty, so it keeps only
 * what Attr itself stores.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class PreviewDetailAttr extends Attr {
    public static final String TAG = "PreviewDetailAttr";
    @Override
    public void onEndParsed() {

    }

    @Override
    public void init() {

    }
}
