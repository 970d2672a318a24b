/*
 * Stand-in for the camera-provider HAL's AIDL interface IIntentAwareService (vendor interface,
 * built from the vendor's .aidl on a device). The app registers its IEventCallback for a message
 * kind and sends JSON text to the HAL. Here the HAL stand-in runs in the app's process, so
 * asInterface hands back the local object and answers null for any other binder.
 */
package vendor.xiaomi.hardware.aidl.intentaware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIntentAwareService extends IInterface {
    String DESCRIPTOR = "vendor.xiaomi.hardware.aidl.intentaware.IIntentAwareService";

    void registerReceiver(int what, IEventCallback callback) throws RemoteException;

    void sendMessage(int what, String content) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no onTransact, so remote calls never dispatch.
     */
    abstract class Stub extends Binder implements IIntentAwareService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIntentAwareService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Generated asInterface wraps another process's binder in a Proxy; this stub returns
            // null instead.
            return local instanceof IIntentAwareService ? (IIntentAwareService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
