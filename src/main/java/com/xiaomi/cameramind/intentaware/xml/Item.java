/*
 * Represents an item tag holding a name/value pair that Config.getItems collects; the defaults are
 * "unknown" for the name and an empty value.
 */
package com.xiaomi.cameramind.intentaware.xml;

public class Item extends XmlTag {
    private static final String TAG = "Item";
    private String mItemName = "unknown";
    private String mItemValue = "";

    public Item() {
        setTagName("item");
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemValue(String itemValue) {
        mItemValue = itemValue;
    }

    public String getItemValue() {
        return mItemValue;
    }
}
