/*
 * Attribute with no setup and no end-of-parse work, used where a plain name/value pair is enough,
 * such as the copies Action makes.
 */
package com.xiaomi.cameramind.intentaware.xml;

public class GenericAttr extends Attr {
    @Override
    public void init() throws Exception {

    }

    @Override
    public void onEndParsed() {

    }

}
