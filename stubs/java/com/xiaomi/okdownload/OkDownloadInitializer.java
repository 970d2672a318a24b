/*
 * Stand-in for the download library com.xiaomi.okdownload (a library of the device maker's that no
 * public registry serves), written from the app's calls only. The app hands its context here; the
 * stand-in reads the device's network state through it.
 */
package com.xiaomi.okdownload;

import android.content.Context;

public class OkDownloadInitializer {
    public static Context context;
}
