/*
 * Represents a define tag whose name is set at construction and can be changed later.
 */
package com.xiaomi.cameramind.intentaware.xml;

public final class Define extends XmlTag {
    private String mName = "unknown";

    public Define(String name) {
        mName = name;
        setTagName("define");
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
