/*
 * Each constant carries the lower-case query name that is sent, such as ACL as "acl".
 */
package com.xiaomi.fds.android.client;

/**
 * Sub-resources that formatUri puts in a request's query by name.
 */
enum SubResource {
    ACL("acl"),
    UPLOADS("uploads");

    private final String name;

    SubResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
