/*
 * Represents a config tag with a name and a list of item sub-tags.
 */
package com.xiaomi.cameramind.intentaware.xml;

import java.util.ArrayList;

public class Config extends XmlTag {

    private ArrayList<Item> mItems = new ArrayList<>();


    private String mConfigName = "unknow";


    public Config() {
        this.setTagName("config");
    }

    public void setConfigName(String configName) {
        mConfigName = configName;
    }

    public String getConfigName() {
        return mConfigName;
    }

    /**
     * Builds the item list from the sub-tags on the first call and caches it. With no items the
     * scan repeats on each call, and items added after a non-empty result are not picked up.
     */
    public ArrayList<Item> getItems() {
        if (mItems.size() > 0) {
            return mItems;
        }

        ArrayList<XmlTag> tags = getSubTags();
        for(XmlTag tag : tags) {
            if (tag instanceof Item) {
                mItems.add((Item)tag);
            }
        }

        return mItems;
    }
}
