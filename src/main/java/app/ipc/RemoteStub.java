/*
 * Server-side Binder base that registers itself under a descriptor and routes incoming calls to
 * handleTransact, which subclasses override to read arguments and write replies. Call codes up to
 * LAST_CALL_TRANSACTION must carry the matching interface token, which proxies built on
 * RemoteProxy write first.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

  protected RemoteStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override public final IBinder asBinder() {
    return this;
  }

  @Override public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // System transactions go to Binder; user calls must carry this interface's token.
    if (code <= IBinder.LAST_CALL_TRANSACTION) {
      data.enforceInterface(getInterfaceDescriptor());
    } else if (super.onTransact(code, data, reply, flags)) {
      return true;
    }
    return handleTransact(code, data, reply, flags);
  }

  /**
   * Returning false reports the code as unhandled.
   */
  protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    return false;
  }
}
