/*
 * Returns the raw attribute value as a window title; init does no parsing or checking.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class WindowTitleAttr extends Attr {
    @Override
    public void init() throws Exception {

    }

    public String getTitle(){
        return getValue();
    }

}
