/*
 * Mutable result holder for an object's owner and grants. Both start null, and the grant list is
 * kept as passed, not copied.
 */
package com.xiaomi.fds.android.client.fds.result;

import com.xiaomi.fds.android.client.fds.bean.GrantBean;
import com.xiaomi.fds.android.client.fds.bean.OwnerBean;

import java.util.List;

public class AccessControlPolicy {
    private OwnerBean owner;
    private List<GrantBean> accessControlList;

    public OwnerBean getOwner() {
        return owner;
    }

    public void setOwner(OwnerBean owner) {
        this.owner = owner;
    }

    public List<GrantBean> getAccessControlList() {
        return accessControlList;
    }

    public void setAccessControlList(List<GrantBean> accessControlList) {
        this.accessControlList = accessControlList;
    }
}
