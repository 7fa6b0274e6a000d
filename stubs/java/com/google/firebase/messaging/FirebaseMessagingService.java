package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), not
 * served: no messages arrive on their own. A host hands a push to the app's subclass by calling
 * onMessageReceived with a RemoteMessage it built, and a new token by calling onNewToken.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Gives no binder, unlike Firebase's service, whose binding delivers messages.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
