/*
 * Contract for the two advertising ID calls, implemented on the sending side by AdvertisingIdProxy
 * and on the receiving side by AdvertisingIdStub.
 */
package advertising.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean setLimitAdTracking(boolean enabled) throws RemoteException;
}
