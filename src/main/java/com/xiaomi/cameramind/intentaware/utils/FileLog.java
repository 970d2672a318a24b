/*
 * Appends timestamped lines to ll.log in the app's external cache directory and opens the file
 * under LOCK when the first message arrives. Each message moves FLUSH_FILE five seconds ahead on
 * the intent-aware handler, so the file is flushed and closed only after five seconds with no
 * logging. The next message reopens it in append mode.
 */
package com.xiaomi.cameramind.intentaware.utils;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindApplication;
import com.xiaomi.cameramind.IntentAwareThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class FileLog {

    private static Object LOCK = new Object();
    private static PrintWriter pw;
    private static final String TAG = "FileLog";
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    static Runnable FLUSH_FILE = new Runnable() {
        @Override
        public void run() {
            synchronized (LOCK) {
                if (pw != null) {
                    pw.flush();
                    pw.close();
                    pw = null;
                }
            }
            CamLog.i(TAG, "close log file.");
        }
    };

    public static void log(String msg) {
        synchronized (LOCK) {
            if (pw == null) {
                File logFile = new File(CameraMindApplication.getContext().getExternalCacheDir(), "ll.log");
                CamLog.i(TAG, "log path : " + logFile.getAbsolutePath());
                try {
                    // If the file can't be opened, the message is dropped and no flush is
                    // scheduled; the next call tries to open it again.
                    pw = new PrintWriter(new FileOutputStream(logFile, true));
                } catch (FileNotFoundException e) {
                    pw = null;
                }
            }
            if (pw == null) {
                return;
            }

            pw.print(TIME_FORMAT.format(System.currentTimeMillis()));
            pw.print(":");
            pw.println(msg);
        }
        IntentAwareThread.getHandler().removeCallbacks(FLUSH_FILE);
        IntentAwareThread.getHandler().postDelayed(FLUSH_FILE, 5000);
    }

}
