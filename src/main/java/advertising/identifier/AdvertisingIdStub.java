package advertising.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends RemoteStubBase implements AdvertisingIdService {
    /**
     * A null binder gives null. An in-process implementation is returned directly; any other
     * binder is wrapped in an AdvertisingIdProxy.
     */
    public static AdvertisingIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        return local instanceof AdvertisingIdService ? (AdvertisingIdService) local : new AdvertisingIdProxy(binder);
    }
}
