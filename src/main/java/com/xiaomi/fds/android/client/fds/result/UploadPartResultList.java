/*
 * Wraps the per-part results. The list is kept as passed, not copied, so a change made through
 * either reference shows in both.
 */
package com.xiaomi.fds.android.client.fds.result;

import java.util.List;

public class UploadPartResultList {
    private final List<UploadPartResult> uploadPartResultList;

    public UploadPartResultList(List<UploadPartResult> uploadPartResultList) {
        this.uploadPartResultList = uploadPartResultList;
    }

    public List<UploadPartResult> getUploadPartResultList() {
        return uploadPartResultList;
    }
}
