/*
 * Client-side base for Binder proxies. Subclasses get a request parcel from newRequestParcel,
 * which writes the interface token that RemoteStub checks, then send it with transactAndRead. The
 * request parcel is recycled in a finally block, and the returned reply belongs to the caller, who
 * must recycle it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

  private final IBinder binder;

  private final String descriptor;

  protected RemoteProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override public final IBinder asBinder() {
    return binder;
  }

  protected final Parcel newRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(descriptor);
    return data;
  }

  protected final Parcel transactAndRead(int method, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      binder.transact(method, data, reply, 0);
      // readException rethrows any exception the remote side wrote into the reply; a
      // RuntimeException recycles the reply before it propagates.
      reply.readException();
      return reply;
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle();
    }
  }
}
