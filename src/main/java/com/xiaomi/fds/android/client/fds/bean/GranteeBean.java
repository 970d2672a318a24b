/*
 * Immutable holder for the id that a grant is given to.
 */
package com.xiaomi.fds.android.client.fds.bean;

public class GranteeBean {
    private final String id;

    public GranteeBean(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
