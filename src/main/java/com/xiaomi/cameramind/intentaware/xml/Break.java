/*
 * Marks a break tag; the pickAction walks stop when they meet one among the sub-tags.
 */
package com.xiaomi.cameramind.intentaware.xml;

public final class Break extends XmlTag {
    public Break() {
        setTagName("break");
    }
}
