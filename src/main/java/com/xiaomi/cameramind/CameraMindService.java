/*
 * Long-lived service that brings up the app's main logic. onCreate initializes SpUtil and CamLog,
 * then creates the IntentAwareController once. Its init is posted to the IntentAwareThread
 * handler, and cloud startup runs on that thread's executor. Configuration changes become
 * event-bus messages. The bound binder's dump streams an exported database file to the caller,
 * only on debuggable builds or for the system uid, then deletes the export.
 */
package com.xiaomi.cameramind;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import com.xiaomi.cameramind.cloud.CloudManager;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.intentaware.IntentAwareController;
import com.xiaomi.cameramind.intentaware.message.EventMessage;
import com.xiaomi.cameramind.intentaware.message.EventMessage.EventWhat;
import com.xiaomi.cameramind.utils.IOUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class CameraMindService extends Service {

    private static final String TAG = "CamDaemonCoreService";

    private IntentAwareController mIntentAwareController = null;

    @Override
    public void onCreate() {
        super.onCreate();

        SpUtil.init(this);
        // CamLog.init comes before the first CamLog call so that this message is already filtered
        // by the level chosen for the build.
        CamLog.init(this);

        CamLog.i(TAG, "onCreate()");

        init();
    }

    private void init() {
        // The null check keeps a second call from creating another controller. The controller's
        // init runs later on the handler thread, not inside onCreate.
        if (mIntentAwareController == null) {
            mIntentAwareController = new IntentAwareController();
            IntentAwareThread.getHandler().post(() -> {
                mIntentAwareController.init(this);
            });
            IntentAwareThread.getExecutor().execute(() -> {
                CloudManager.getInstance().start(this);
            });
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CamLog.d(TAG, "onStartCommand()");
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CamLog.d(TAG, "onBind()");
        return mToken;
    }

    /**
     * A field initializer, so the binder exists by the time onBind returns it.
     */
    private IBinder mToken = new Binder(){
        @Override
        public void dump(FileDescriptor fd, String[] args) {
            int callingPid = Binder.getCallingPid();
            int callingUid = Binder.getCallingUid();
            CamLog.w(TAG, "--dump--callingPid : " + callingPid +
                        ", callingUid : " + callingUid);

            FileOutputStream fos = null;
            FileInputStream fin = null;
            File f = null;

            try {
                fos = new FileOutputStream(fd);
                // The output stream is opened before this check, so a rejected caller gets nothing
                // written and the finally block still closes the stream.
                if (!Constants.IS_DEBUGGABLE && Process.SYSTEM_UID != Binder.getCallingUid()) {
                    return;
                }
                String path = DBManager.getInstance().exportDb();
                f = new File(path);
                if (f.exists()) {
                    fin = new FileInputStream(f);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KiB chunks until read reports end of stream with -1.
                    while (-1 != (len = fin.read(buffer))) {
                        fos.write(buffer, 0, len);
                    }
                }
                fos.flush();
            } catch (Exception e) {
                CamLog.w(TAG, "dump error.", e);
            } finally {
                IOUtil.safeClose(fin);
                IOUtil.safeClose(fos);
                // The export is deleted even when the copy failed, so the exported copy does not
                // remain on disk.
                if (f != null && f.exists()) {
                    f.delete();
                }
            }
            CamLog.w(TAG, "--dump--end");
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        EventMessage msg = EventMessage.obtain(EventWhat.WHAT_CONFIGURATION_CHANGED);
        // arg1 carries the Configuration orientation constant, for example ORIENTATION_LANDSCAPE
        // (2).
        msg.arg1 = newConfig.orientation;
        CameraMindContext.getEventBus().post(msg);
    }

    @Override
    protected void dump(final FileDescriptor fd, final PrintWriter pw, final String[] args) {
        // Output from dumpsys goes to the controller. Nothing is printed if init has not created
        // one.
        if (mIntentAwareController != null) {
            mIntentAwareController.dump(fd, pw, args);
        }
    }
}
