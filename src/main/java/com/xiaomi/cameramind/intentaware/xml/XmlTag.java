/*
 * Base node of the parsed policy tree: each tag keeps its name, source path and line, its
 * attributes, ordered sub-tags, a parent link and an optional break. The tree is built through
 * addAttr, addSubXmlTag and setParent, and onEndParsed then runs the end-of-parse hooks
 * depth-first. Evaluation walks getSubTags directly, while traverse, dump and toString serve
 * inspection and logging. clone makes a deep copy through serialization.
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.CamLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class XmlTag implements Cloneable, Serializable {
    private String mTagName = "";
    private XmlTag mParent = null;
    private int mLineNum = 0;
    private String mPath = "";
    private ArrayList<Attr> mAttrs = new ArrayList<>();
    /**
     * Package-visible, unlike the other fields; getSubTags returns this same list, so changes
     * callers make to it alter the tree.
     */
    ArrayList<XmlTag> mSubTags = new ArrayList<>();
    private Break mBreak = null;

    public void XmlTag() {
    }

    /**
     * Walks up the parent chain and returns the nearest ancestor whose class is exactly clazz.
     * Subclasses do not match, the tag itself is not checked, and null is returned once the root
     * is passed.
     */
    public <T> T getParentXmlTag(Class<T> clazz) {
        XmlTag tag = getParent();
        while (tag != null) {
            if (tag.getClass() == clazz) {
                return (T) tag;
            }
            tag = tag.getParent();
        }

        return null;
    }


    public void setParent(XmlTag parent) {
        mParent = parent;
    }

    public XmlTag getParent() {
        return mParent;
    }

    public void setLineNum(int lineNum) {
        mLineNum = lineNum;
    }

    public int getLineNum() {
        return mLineNum;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Deep copy through Java serialization copies every reachable object. Because mParent is
     * serialized too, cloning a sub-tag also copies its ancestors and their whole subtrees. Any
     * failure, such as a non-serializable attribute, is logged and null is returned instead of an
     * exception.
     */
    @Override
    public XmlTag clone() throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.close();
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            XmlTag copy = (XmlTag) ois.readObject();
            ois.close();

            return copy;
        } catch (Exception e) {
            CamLog.e("XmlTag", "clone error", e);
            return null;
        }
    }

    /**
     * Builds a slash path of toString texts from just below the root down to this tag; the root
     * contributes "", so a child of the root gives "/{...}".
     */
    protected String address() {
        if (getParent() != null) {
            return getParent().address() + "/" + this.toString();
        }
        return "";
    }

    public String formatLocation() {
        int policyLoc = getPath().indexOf("intent_policy");
        return getPath().substring(Math.max(policyLoc, 0)) + ":" + getLineNum();
    }

    //----------------Break---------------------------------

    public boolean hasBreak() {
        return mBreak != null;
    }

    public Break getBreak() {
        return mBreak;
    }

    public void setBreak(Break breakTag) {
        mBreak = breakTag;
    }

    public void setTagName(String tagName) {
        mTagName = tagName;
    }

    public String getTagName() {
        return mTagName;
    }


    //---------------Attributes------------------------------

    public void addAttr(Attr attr) {
        mAttrs.add(attr);
    }

    public ArrayList<Attr> getAttrs() {
        return mAttrs;
    }

    /**
     * Stored names are trimmed before comparing but the query is not, so a query with surrounding
     * spaces never matches; the first match wins when names repeat.
     */
    public Attr getAttrByName(String name) {
        for (int i = 0; i < mAttrs.size(); i++) {
            if (mAttrs.get(i).getName().trim().equals(name)) {
                return mAttrs.get(i);
            }
        }
        return null;
    }

    public String getAttrValueByName(String name, String defaultVal) {
        Attr attr = getAttrByName(name);
        return attr == null ? defaultVal : attr.getValue();
    }

    public String getTagText() {
        StringBuilder builder = new StringBuilder();
        // Renders the opening tag with each attribute quoted, so tag name case with attribute a=1
        // gives <case a="1"  >.
        builder.append("<" + getTagName() + " ");
        for (int i = 0; i < mAttrs.size(); ++i) {
            Attr attr = mAttrs.get(i);
            builder.append(attr.getName() + "=\"" + attr.getValue() + "\" ");
        }
        builder.append(" >");
        return builder.toString();
    }

    public void addSubXmlTag(XmlTag tag) {
        mSubTags.add(tag);
    }

    public ArrayList<XmlTag> getSubTags() {
        return mSubTags;
    }

    /**
     * Pre-order walk: the callback sees this tag before its sub-tags, which follow in list order;
     * a null callback does nothing.
     */
    public void traverse(TraverseCallback callback) {
        if (callback == null) {
            return;
        }

        callback.onTraverse(this);

        for (int i = 0; i < getSubTags().size(); ++i) {
            getSubTags().get(i).traverse(callback);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{" + mTagName + " ");
        for (int i = 0; i < getAttrs().size(); ++i) {
            builder.append(" " + getAttrs().get(i).getName() + ":" + getAttrs().get(i).getValue());
        }
        builder.append("}");
        // Hash codes of this tag and its parent, or -1 when there is no parent, tell apart tags
        // whose names and attributes are identical.
        int parentHashCode = -1;
        if (getParent() != null) {
            parentHashCode = getParent().hashCode();
        }
        builder.append(" (" + hashCode() + " - " + parentHashCode + ") ");
        return builder.toString();
    }

    /**
     * Runs the attribute hooks before the sub-tags and recurses depth-first, so each tag and
     * attribute in the subtree gets its hook once per call.
     */
    public void onEndParsed() {
        for (int i = 0; i < mAttrs.size(); i++) {
            Attr attr = mAttrs.get(i);
            attr.onEndParsed();
        }

        for (int i = 0; i < mSubTags.size(); i++) {
            XmlTag subTag = mSubTags.get(i);
            subTag.onEndParsed();
        }
    }

    /**
     * Each tag starts on a new line indented by 4 spaces per depth, so dump(sb, 0) on the root
     * puts the root flush left and its children at 4 spaces.
     */
    public void dump(StringBuilder builder, int depth) {
        builder.append("\n");

        for (int i = 0; i < depth * 4; i++) {
            builder.append(" ");
        }

        builder.append(this.toString());
        depth++;
        for (int i = 0; i < mSubTags.size(); i++) {
            XmlTag tag = mSubTags.get(i);
            tag.dump(builder, depth);
        }
    }
}
