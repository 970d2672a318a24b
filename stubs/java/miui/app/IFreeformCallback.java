/*
 * Stand-in for the vendor framework's miui.app.IFreeformCallback binder interface, which only the
 * device's framework carries: the one callback that WindowMonitor implements, called in-process by
 * the MiuiFreeFormManager stand-in.
 */
package miui.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFreeformCallback extends IInterface {
    String DESCRIPTOR = "miui.app.IFreeformCallback";

    void dispatchFreeFormStackModeChanged(int action, MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo)
            throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, no onTransact here, so binder calls from another process
     * never reach the callback.
     */
    abstract class Stub extends Binder implements IFreeformCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
