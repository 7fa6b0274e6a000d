/*
 * Receiving side of the advertising ID binder interface. Subclasses implement the two methods.
 * handleTransact unpacks each incoming code, calls the matching method, and writes a no-exception
 * header followed by the result. asInterface chooses between an in-process object and an
 * AdvertisingIdProxy.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.RemoteStub;

public abstract class AdvertisingIdStub extends RemoteStub implements AdvertisingIdService {
    protected AdvertisingIdStub() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public static AdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder in the same process returns its local implementation, so calls avoid parceling.
        // Any other binder is wrapped in a proxy that sends transactions.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        return local instanceof AdvertisingIdService ? (AdvertisingIdService) local : new AdvertisingIdProxy(binder);
    }

    /**
     * Serves the codes AdvertisingIdProxy sends: 1 reads the ID, 2 sets limit-ad-tracking.
     */
    @Override
    protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            String id = getAdvertisingId();
            reply.writeNoException();
            reply.writeString(id);
        } else if (code == 2) {
            boolean result = setLimitAdTracking(ParcelHelper.readBoolean(data));
            reply.writeNoException();
            ParcelHelper.writeBoolean(reply, result);
        } else {
            return false;
        }
        return true;
    }
}
