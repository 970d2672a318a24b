/*
 * Connects to the vendor intent-aware AIDL service through ServiceManager and passes messages both
 * ways. Outbound text goes through send; inbound callbacks are wrapped as SocketMessages and
 * posted to the CameraMind event bus. A successful bind registers the callback, links to binder
 * death and, two seconds later, replays sticky messages for the camera provider. A failed bind or
 * a service death schedules mBindTask again on the IntentAwareThread handler, with a delay that
 * grows with the failed-attempt count.
 */
package com.xiaomi.cameramind.intentaware;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.CameraMindContext;
import com.xiaomi.cameramind.IntentAwareThread;
import com.xiaomi.cameramind.ObjectPool;
import com.xiaomi.cameramind.db.DBManager;
import com.xiaomi.cameramind.intentaware.message.SocketMessage;
import com.xiaomi.cameramind.intentaware.message.StickyMessage;
import com.xiaomi.cameramind.utils.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

import vendor.xiaomi.hardware.aidl.intentaware.IEventCallback;
import vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService;

public class HWProviderService implements IBinder.DeathRecipient {
    private static final String serviceName = "vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService/default";
    private static final String TAG = "HWProviderService";
    private static final HWProviderService INSTANCE = new HWProviderService();
    /**
     * Channel id used for both registerReceiver and sendMessage; onReceive ignores callbacks
     * carrying any other value.
     */
    private final static int WHAT_CAMERA_MIND = 10000;
    /**
     * Counts attempts since the last successful bind; it drives the retry delay and is reset to 0
     * on success.
     */
    private final AtomicInteger mBindCount = new AtomicInteger(0);

    private IIntentAwareService mIIntentAwareService;

    private HWProviderService() {
    }

    public static HWProviderService getInstance() {
        return INSTANCE;
    }

    private boolean bindService() {
        CamLog.i(TAG, "bindService");
        // An existing proxy short-circuits the bind, which is why binderDied clears the field
        // before rebinding.
        if (mIIntentAwareService != null) {
            CamLog.i(TAG, "bindService was called success!");
            return true;
        }

        mBindCount.incrementAndGet();

        try {
            IBinder binder = ServiceManager.getService(serviceName);
            if (binder != null) {
                CamLog.e(TAG, "Find aidl service.");
                mIIntentAwareService = IIntentAwareService.Stub.asInterface(binder);
                if (mIIntentAwareService == null) {
                    CamLog.e(TAG, "Aidl asInterface failed.");
                    return false;
                }
                // The death link and registration come after the proxy is stored; if either
                // throws, the catch clears the proxy so the next attempt starts over.
                mIIntentAwareService.asBinder().linkToDeath(this, 0);
                mIIntentAwareService.registerReceiver(WHAT_CAMERA_MIND, mEventCallback);
                mBindCount.set(0);
                IntentAwareThread.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendStickyMessage();
                    }
                }, 2000);
                DBManager.getInstance().writeDBlog("bind cameraProvider success.");
                CamLog.i(TAG, "bindService success!");
                return true;
            } else {
                CamLog.e(TAG, "Not find aidl service.");
            }
        } catch (Exception e) {
            CamLog.e(TAG, "bindService failed.", e);
            mIIntentAwareService = null;
        }
        return false;
    }

    /**
     * Replays each stored sticky message whose process name is the camera provider's or empty, and
     * skips messages for other processes. It holds the STICKY_MESSAGE lock while iterating.
     */
    private void sendStickyMessage() {
        synchronized (SocketServer.STICKY_MESSAGE) {
            int size = SocketServer.STICKY_MESSAGE.size();
            for (int i = 0; i < size; i++) {
                ArrayList<StickyMessage> stickies = SocketServer.STICKY_MESSAGE.valueAt(i);
                if (stickies == null || stickies.isEmpty()) {
                    continue;
                }
                for (StickyMessage message : stickies) {
                    if (!WhatDefine.PROCESS_CAMERA_PROVIDER_NAME.equals(message.getProcessName()) && !TextUtils.isEmpty(message.getProcessName())) {
                        continue;
                    }
                    String content = message.getMessage();
                    CamLog.i(TAG, "publish sticky : " + content);
                    send(content);
                }
            }
        }
    }

    /**
     * The first attempt runs on the calling thread; retries run later on the IntentAwareThread
     * handler.
     */
    public void start() {
        mBindTask.run();
    }

    private void reBind() {
        // Removing pending copies first keeps at most one bind task queued.
        IntentAwareThread.getHandler().removeCallbacks(mBindTask);
        // The delay is 200 ms per counted attempt, capped at 10 s: 3 failures give 600 ms, and 50
        // or more give 10000 ms. After a death that follows a successful bind the count is 0, so
        // the retry is immediate.
        long delayMs = (mBindCount.intValue() * 200) > 10 * 1000
                ? 10 * 1000 : (mBindCount.intValue() * 200L);
        IntentAwareThread.getHandler().postDelayed(mBindTask, delayMs);
    }

    /**
     * Returns the character count of content when the call succeeds, and 0 when unbound or when
     * the remote call fails.
     */
    public int send(String content) {
        CamLog.i(TAG, "send content : " + content);
        // Reads the field once, so binderDied nulling it concurrently cannot break the call
        // between the check and the use.
        IIntentAwareService service = mIIntentAwareService;
        if (service != null) {
            try {
                service.sendMessage(WHAT_CAMERA_MIND, content);
                DBManager.getInstance().writeDBlog("send msg to:cameraProvider, body : " + content);
                return content.length();
            } catch (RemoteException e) {
                CamLog.w(TAG, "send error.", e);
            }
        } else {
            CamLog.w(TAG, "send error, mService not connect.");
        }
        return 0;
    }

    @Override
    public void binderDied() {
        CamLog.i(TAG, "serviceDied");
        IntentAwareThread.getExecutor().execute(() -> {
            DBManager.getInstance().writeDBlog("receive cameraProvider died.");
            mIIntentAwareService = null;
            reBind();
        });
    }

    private IEventCallback.Stub mEventCallback = new IEventCallback.Stub() {

        @Override
        public void onReceive(int what, String content) throws RemoteException {
            CamLog.i(TAG, "onReceive what : " + what + ", content : " + content);
            DBManager.getInstance().writeDBlog("recv msg from:cameraProvider, body : " + content);
            // Only non-empty content on WHAT_CAMERA_MIND is forwarded; everything else is just
            // logged.
            if (what == WHAT_CAMERA_MIND && !TextUtils.isEmpty(content)) {
                IntentAwareThread.getExecutor().execute(() -> {
                    try {
                        SocketMessage msg = ObjectPool.obtain(SocketMessage.class);
                        if (msg == null) {
                            // Index, session, pid and uid are -1, and the process name is the
                            // camera provider's.
                            msg = new SocketMessage(-1, -1, content, -1, -1, WhatDefine.PROCESS_CAMERA_PROVIDER_NAME);
                        } else {
                            msg.init(-1, -1, content, -1, -1, WhatDefine.PROCESS_CAMERA_PROVIDER_NAME);
                        }
                        CameraMindContext.getEventBus().post(msg);
                    } catch (JSONException e) {
                        CamLog.w(TAG, "onReceive error!! content : " + content, e);
                    }
                });
            }
        }

        @Override
        public int getInterfaceVersion() throws RemoteException {
            return 0;
        }

        @Override
        public String getInterfaceHash() throws RemoteException {
            return null;
        }
    };


    /**
     * Each run removes any other queued copy of itself and schedules a retry only when bindService
     * fails.
     */
    private final Runnable mBindTask = new Runnable() {
        @Override
        public void run() {
            boolean ret = bindService();
            IntentAwareThread.getHandler().removeCallbacks(this);
            if (!ret) {
                reBind();
            }
        }
    };

}
