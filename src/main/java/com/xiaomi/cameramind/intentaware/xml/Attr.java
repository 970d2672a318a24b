/*
 * Base for an attribute attached to an XML tag: a name/value pair plus a depth, a unique id and a
 * back-reference to the owning tag. match and notifyCaseMatchEnd forward to the InfoCollector
 * singleton, which is how Case.pickAction tests its conditions. Subclasses supply init and may
 * override onEndParsed.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.intentaware.InfoCollector;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable because XmlTag.clone deep-copies through Java serialization, which reaches every
 * attribute and, through mXmlTag, its owning tag.
 */
public abstract class Attr implements Serializable {

    private String mName = "unknown";
    private String mValue = "";
    private int mDepth = -1;

    private XmlTag mXmlTag;
    private String mUniqueId;

    public Attr() {
    }

    public void setDepth(int depth) {
        mDepth = depth;
    }

    public int getDepth() {
        return mDepth;
    }

    public void setUniqueId(String id) {
        mUniqueId = id;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equal only for the same concrete class with equal name and value; depth, unique id and
        // owning tag are ignored.
        if (o == null || getClass() != o.getClass()) return false;
        Attr attr = (Attr) o;
        return Objects.equals(mName, attr.mName) && Objects.equals(mValue, attr.mValue);
    }

    public boolean match() {
        return InfoCollector.getInstance().match(this);
    }

    public void notifyCaseMatchEnd() {
        InfoCollector.getInstance().notifyCaseMatchEnd(this);
    }

    public void onEndParsed() {
    }

    public XmlTag getXmlTag() {
        return mXmlTag;
    }

    public void setXmlTag(XmlTag xmlTag) {
        mXmlTag = xmlTag;
    }

    public abstract void init() throws Exception;
}
