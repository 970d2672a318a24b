/*
 * Names three node stages, each with a text description and an integer value 0 to 2.
 */
package com.xiaomi.cameramind.db;

public enum NodeStage {
    START("node_start", 0),
    DEPENDENCIES("dependencies", 1),
    EPREND("node_epreq_end", 2);

    public String mDescription;
    int mValue;

    NodeStage(String idescription, int value) {
        mDescription = idescription;
        mValue = value;
    }
}
