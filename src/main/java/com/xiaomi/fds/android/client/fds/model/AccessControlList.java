/*
 * A mutable list of grants to be applied; each Grant fixes its grantee id, permission and type at
 * construction.
 */
package com.xiaomi.fds.android.client.fds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The grants to set on an object.
 */
public class AccessControlList {

    public enum Permission {
        READ
    }

    public enum GrantType {
        GROUP
    }

    /**
     * Groups that a GROUP grant names by their name().
     */
    public enum UserGroups {
        ALL_USERS
    }

    public static class Grant {
        private final String granteeId;
        private final Permission permission;
        private final GrantType type;

        /**
         * For a group grant the id is a UserGroups name, so read access for everyone is new
         * Grant("ALL_USERS", Permission.READ, GrantType.GROUP).
         */
        public Grant(String granteeId, Permission permission, GrantType type) {
            this.granteeId = granteeId;
            this.permission = permission;
            this.type = type;
        }

        public String getGranteeId() {
            return granteeId;
        }

        public Permission getPermission() {
            return permission;
        }

        public GrantType getType() {
            return type;
        }
    }

    private final List<Grant> grantList = new ArrayList<Grant>();

    public void addGrant(Grant grant) {
        grantList.add(grant);
    }

    /**
     * Returns the live list, so callers see later adds and can change it; duplicates and insertion
     * order are kept.
     */
    public List<Grant> getGrantList() {
        return grantList;
    }
}
