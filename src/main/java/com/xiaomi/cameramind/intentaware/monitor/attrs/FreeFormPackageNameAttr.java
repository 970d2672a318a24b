/*
 * Returns the raw attribute value as a package name; init does no parsing or checking.
 */
package com.xiaomi.cameramind.intentaware.monitor.attrs;

import com.xiaomi.cameramind.intentaware.xml.Attr;

public class FreeFormPackageNameAttr extends Attr {

    @Override
    public void init() throws Exception {

    }

    public String getPackageName() {
        return getValue();
    }

}
