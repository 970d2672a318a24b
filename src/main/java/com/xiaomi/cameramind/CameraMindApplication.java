/*
 * Process-wide setup. It stores the Application as a static context, hands it to the download
 * library's initializer, and routes that library's log output through CamLog so it follows the
 * same level filter. Apart from that the method only logs.
 */
package com.xiaomi.cameramind;

import android.app.Application;
import android.content.Context;

import com.xiaomi.okdownload.OkDownloadInitializer;
import com.xiaomi.okdownload.core.Util;

public class CameraMindApplication extends Application {
    private static final String TAG = "CamDaemonApplication";
    private static Context CONTEXT;

    private static boolean sInited = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // getContext returns null until this assignment has run.
        CONTEXT = CameraMindApplication.this;

        OkDownloadInitializer.context = this;

        Util.setLogger(new Util.Logger() {
            @Override
            public void e(String tag, String msg, Exception e) {
                CamLog.e(tag,msg,e);
            }

            @Override
            public void w(String tag, String msg) {
                CamLog.w(tag,msg);
            }

            @Override
            public void d(String tag, String msg) {
                CamLog.d(tag,msg);
            }

            @Override
            public void i(String tag, String msg) {
                CamLog.i(tag,msg);
            }
        });

        // sInited is static, so only the first onCreate in the process takes this branch. Neither
        // branch starts anything; both only log.
        if (sInited == false) {
            CamLog.d(TAG, "onCreate(). try to start CamDaemonApplication...");
            sInited = true;
        } else {
            CamLog.d(TAG, "onCreate(). do not start service.");
        }
    }

    public static Context getContext() {
        return CONTEXT;
    }
}
