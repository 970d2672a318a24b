/*
 * Stand-in for com.xiaomi.okdownload.core.listener.DownloadListener2 (see OkDownloadInitializer):
 * told when a download starts and how it ended.
 */
package com.xiaomi.okdownload.core.listener;

import com.xiaomi.okdownload.DownloadTask;
import com.xiaomi.okdownload.core.cause.EndCause;

public abstract class DownloadListener2 {
    public abstract void taskStart(DownloadTask task);

    public abstract void taskEnd(DownloadTask task, EndCause cause, Exception realCause);
}
