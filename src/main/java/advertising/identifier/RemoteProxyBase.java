/*
 * Shared plumbing for binder proxies: it holds the remote binder, puts the interface token at the
 * start of every request, and runs a transaction that rethrows any exception written by the remote
 * side. Callers get a request from createRequestParcel, pass it to transactAndRead, and must
 * recycle the reply that comes back.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxyBase implements IInterface {

    private final String TYPE;
    private final IBinder owner;

    protected RemoteProxyBase(IBinder binder, String descriptor) {
        this.owner = binder;
        // The passed descriptor is ignored; the advertising ID interface token is always used.
        this.TYPE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.owner;
    }

    protected final Parcel createRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.TYPE);
        return data;
    }

    protected final Parcel transactAndRead(int i, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.owner.transact(i, parcel, reply, 0);
            // readException throws when the reply header records a remote failure, so a returned
            // reply holds only the result.
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
