/*
 * An immutable grant entry of a fetched access policy: the grantee, the permission given and the
 * grant type, all set once in the constructor. It matches AccessControlList.Grant, but holds the
 * grantee as a GranteeBean rather than a bare id.
 */
package com.xiaomi.fds.android.client.fds.bean;

import com.xiaomi.fds.android.client.fds.model.AccessControlList;

public class GrantBean {
    private final GranteeBean grantee;
    private final AccessControlList.Permission permission;
    private final AccessControlList.GrantType type;

    public GrantBean(GranteeBean grantee, AccessControlList.Permission permission,
                     AccessControlList.GrantType type) {
        this.grantee = grantee;
        this.permission = permission;
        this.type = type;
    }

    public GranteeBean getGrantee() {
        return grantee;
    }

    public AccessControlList.Permission getPermission() {
        return permission;
    }

    public AccessControlList.GrantType getType() {
        return type;
    }
}
