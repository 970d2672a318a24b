/*
 * Stand-in for the camera-provider HAL's AIDL interface IEventCallback (vendor interface, built
 * from the vendor's .aidl on a device). The HAL calls onReceive on the callback that the app
 * registers. Here the HAL stand-in runs in the app's process, so the binder is always local.
 */
package vendor.xiaomi.hardware.aidl.intentaware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEventCallback extends IInterface {
    String DESCRIPTOR = "vendor.xiaomi.hardware.aidl.intentaware.IEventCallback";

    void onReceive(int what, String content) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, onTransact is not overridden, so only in-process calls reach
     * onReceive.
     */
    abstract class Stub extends Binder implements IEventCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
