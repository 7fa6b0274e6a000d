package in.fortytwo42.iam.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells the one registered listener when the network connection changes. Screens clear it with
 * setListener(null) before they hand over to the validation screen.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static Listener listener;

    public interface Listener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetworkConnectionChanged(
                    !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    }
}
