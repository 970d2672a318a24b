/*
 * Stand-in for the camera-provider HAL service (a vendor process on a device) that implements
 * IIntentAwareService. It keeps the callback that the app registers, hands JSON text to it as the
 * HAL would (deliver), and keeps what the app sends, telling a listener of each message.
 */
package com.xiaomi.cameramind.host;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import vendor.xiaomi.hardware.aidl.intentaware.IEventCallback;
import vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService;

public class HalStandIn extends IIntentAwareService.Stub {
    /** The name the app looks the HAL up by. */
    public static final String SERVICE_NAME = IIntentAwareService.DESCRIPTOR + "/default";
    public static final int WHAT_CAMERA_MIND = 10000;

    private final CopyOnWriteArrayList<IEventCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<String> mSent = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> mListener;

    @Override
    public void registerReceiver(int what, IEventCallback callback) {
        if (what == WHAT_CAMERA_MIND && callback != null) {
            mCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void sendMessage(int what, String content) {
        mSent.add(content);
        Consumer<String> listener = mListener;
        if (listener != null) {
            listener.accept(content);
        }
    }

    /** Hands {@code json} to every registered callback; answers how many got it. */
    public int deliver(String json) throws RemoteException {
        // The callbacks run on the thread that calls deliver, before it returns. A HAL on a device
        // reaches them over binder, on one of the app's binder threads.
        for (IEventCallback callback : mCallbacks) {
            callback.onReceive(WHAT_CAMERA_MIND, json);
        }
        return mCallbacks.size();
    }

    public int getCallbackCount() {
        return mCallbacks.size();
    }

    /** Everything the app has sent so far, oldest first. */
    public List<String> getSent() {
        return new ArrayList<>(mSent);
    }

    public void setListener(Consumer<String> listener) {
        mListener = listener;
    }
}
