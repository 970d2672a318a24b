/*
 * Visitor that XmlTag.traverse calls once for each tag, parent before children.
 */
package com.xiaomi.cameramind.intentaware.xml;

public interface TraverseCallback {
    void onTraverse(XmlTag tag);
}
