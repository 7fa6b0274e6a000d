/*
 * Handles incoming Firebase messages and token changes. A message is acted on only when the stored
 * current_status preference equals 4. Debug builds then send a local pushNotification broadcast,
 * and other builds show a notification through NotificationHelper. Any other status only logs. A
 * new token sets the fcm_updated flag and is then saved.
 */
package in.fortytwo42.iam.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.NotificationHelper;
import in.fortytwo42.iam.utils.SharedPrefsManager;

/**
 * A service class that receives the notifications from the firebase service.
 */
public final class NotificationsReceiverService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        // The default of 1 applies when the preference is missing, which leads to the logging
        // branch.
        int currentStatus = (int) SharedPrefsManager.getInstance().getValue("current_status", 1);
        if(currentStatus == 4)
        {
            if(BaseApplication.getInstance().isDebug()) {
                Intent pushNotification = new Intent("pushNotification");
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
            }else
                NotificationHelper.showNotification(this,remoteMessage);
        }
        else
            Log.i("TAG", "onMessageReceived: No luck");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPrefsManager.getInstance().putValue("fcm_updated", true);
        ActivityUtils.saveNotificationToken(token);
    }

}
