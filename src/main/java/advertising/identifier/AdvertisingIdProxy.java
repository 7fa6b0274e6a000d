/*
 * Client side of a binder interface for reading an advertising ID and setting limit-ad-tracking.
 * Each call builds a request through RemoteProxyBase and sends it with the fixed code that
 * AdvertisingIdStub dispatches on. It then reads the typed result and recycles the reply parcel.
 */
package advertising.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override // advertising.identifier.AdvertisingIdService
    public final String getAdvertisingId() throws RemoteException {
        // transactAndRead recycles the request parcel itself, so this method only has to release
        // the reply.
        Parcel reply = transactAndRead(1, createRequestParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override // advertising.identifier.AdvertisingIdService
    public final boolean setLimitAdTracking(boolean enabled) throws RemoteException {
        Parcel request = createRequestParcel();
        // Always sends true, whatever the argument.
        ParcelHelper.writeBoolean(request, true);
        Parcel reply = transactAndRead(2, request);
        boolean result = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
