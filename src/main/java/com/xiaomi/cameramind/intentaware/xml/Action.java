/*
 * Represents an action tag that rule evaluation collects into result lists. Equality is judged on
 * attributes alone. dup makes a detached copy whose attributes replaceAttr can rewrite without
 * touching the parsed tree, and isSupportedMerged reports whether the merge attribute is exactly
 * "1".
 */
package com.xiaomi.cameramind.intentaware.xml;

import com.xiaomi.cameramind.utils.TextUtils;

public final class Action extends XmlTag {
    private String mActionName = "unknown";
    private String mActionValue = "";
    private boolean isDup = false;

    public Action() {
        setTagName("Action");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Checks the exact class, then compares attribute by attribute; action name, action value
        // and tag position are ignored. Each own attribute's value must equal the other side's
        // value for the same trimmed name, with a missing name counting as "". When names repeat,
        // the other side's first match is used.
        if (obj.getClass() == Action.class) {
            Action action = (Action)obj;
            if (action.getAttrs().size() != getAttrs().size()) {
                return false;
            }

            for (Attr attr : getAttrs()) {
                String key = attr.getName();
                String value = attr.getValue();
                String attrValue = action.getAttrValueByName(key, "");

                attrValue = attrValue != null ? attrValue : "";
                if (!attrValue.equals(value)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean isDup() {
        return isDup;
    }

    /**
     * A copy is flagged isDup, so calling dup on it returns the same object instead of copying
     * again. The copy shares parent, line and path but gets fresh GenericAttr objects, so later
     * replaceAttr calls change only the copy; sub-tags are not copied.
     */
    public Action dup() {
        if (isDup) {
            return this;
        }

        Action action = new Action();
        action.setActionName(getActionName());
        action.setActionValue(getActionValue());
        action.setParent(getParent());
        action.setLineNum(getLineNum());
        action.setPath(getPath());

        for (Attr atr : getAttrs()) {
            Attr attr = new GenericAttr();
            attr.setName(atr.getName());
            attr.setValue(atr.getValue());
            attr.setXmlTag(action);
            action.addAttr(attr);
        }
        action.isDup = true;

        return action;
    }

    public boolean isSupportedMerged() {
        String v = getAttrValueByName("merge", null);
        if (TextUtils.isEmpty(v)) {
            return false;
        }

        // Only the exact string "1" enables merging: "true", " 1" or a missing attribute all give
        // false.
        return "1".equals(v);
    }

    /**
     * Overwrites the value of the first attribute with the same exact name. Otherwise it appends a
     * new GenericAttr owned by this action, so the attr object passed in is never stored itself.
     */
    public void replaceAttr(Attr attr) {
        for (Attr atr : getAttrs()) {
            if (atr.getName().equals(attr.getName())) {
                atr.setValue(attr.getValue());
                return;
            }
        }

        Attr newAttr = new GenericAttr();
        newAttr.setName(attr.getName());
        newAttr.setValue(attr.getValue());
        newAttr.setXmlTag(this);
        addAttr(newAttr);
    }

    public void setActionName(String actionName) {
        mActionName = actionName;
    }

    public String getActionName() {
        return mActionName;
    }

    public void setActionValue(String actionValue) {
        mActionValue = actionValue;
    }

    public String getActionValue() {
        return mActionValue;
    }


}
