/*
 * Root tag of a parsed policy document, holding the source path as a path attribute, a version
 * string and the parse results. Parse messages accumulate one per line, and the state stays
 * success until setParsedState marks a failure.
 */
package com.xiaomi.cameramind.intentaware.xml;

public final class XmlRoot extends XmlTag {
    public final String TAG = "XmlRoot";
    public String version = "v1.0";
    public StringBuilder mParseMsg = new StringBuilder("");
    public int mParsedState = PARSED_STATE_SUCCESS;

    /**
     * parse fail state
     */
    public static final int PARSED_STATE_FAIL = 0;

    /**
     * parse success state
     */
    public static final int PARSED_STATE_SUCCESS = 1;

    public XmlRoot() {
        setTagName("policy");
    }

    public String getXmlPath() {
        // Returns null when the root has no path attribute.
        Attr pathAttr = getAttrByName("path");
        if (pathAttr != null) {
            return pathAttr.getValue();
        }
        return null;
    }

    public void appendParseMsg(String msg) {
        mParseMsg.append(msg + "\n");
    }

    public String getParseMsg() {
        return mParseMsg.toString();
    }

    public void setParsedState(int state) {
        mParsedState = state;
    }

    public boolean isParseSuccess() {
        return mParsedState == PARSED_STATE_SUCCESS;
    }

}
