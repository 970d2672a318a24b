/*
 * Immutable holder for the id of a policy's owner.
 */
package com.xiaomi.fds.android.client.fds.bean;

public class OwnerBean {
    private final String id;

    public OwnerBean(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
