/*
 * Builds and posts high-priority notifications from Firebase Cloud Messaging data payloads, and
 * can clear them all. showNotification puts the message's "body" value into an intent extra; the
 * intent opens NotificationHandlerActivity in a fresh task. That intent is wrapped in a
 * PendingIntent keyed by the next lastId, and the notification shows the message's "title" value.
 * The shared AtomicInteger keeps ids distinct even when messages are handled on several threads.
 * On Android O and later the method also creates the channel it posts to.
 */
package in.fortytwo42.iam.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.activities.NotificationHandlerActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class for managing notifications.
 */
public abstract class NotificationHelper {

    /**
     * Id of the last notification shown, starting from the clock; each new one takes the next id,
     * so no pending notification is replaced by another.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Cancels all notifications.
     */
    public static void cancelAllNotifications() {
        // Takes the manager from the BaseApplication singleton, so no context argument is needed;
        // if the manager is null, nothing is cancelled.
        NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Shows a notification based on the received remote message.
     *
     * @param context       the application context
     * @param remoteMessage the remote message containing the payload
     */
    public static void showNotification(Context context, RemoteMessage remoteMessage) {
        // With a null context nothing is built or posted. remoteMessage must be non-null, because
        // getData is called on it straight away.
        if (context != null) {
            Intent resultIntent = new Intent(context, NotificationHandlerActivity.class);
            // A missing "body" key puts a null extra on the intent, so NotificationHandlerActivity
            // receives null under NOTIFICATION_PAYLOAD.
            String notificationPayload = remoteMessage.getData().get("body");
            resultIntent.putExtra("NOTIFICATION_PAYLOAD", notificationPayload);
            resultIntent.setAction("pushNotification");

            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // removes the task's existing activities, so the handler activity starts alone.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The id is both the PendingIntent request code and the notification id, and differs for
            // each notification, so FLAG_UPDATE_CURRENT never overwrites an earlier payload extra.
            int notificationId = lastId.incrementAndGet();
            Log.e("Notification = ", "sendNotification: " + notificationId);
            PendingIntent resultPendingIntent = null;
            // The two branches differ only in adding FLAG_IMMUTABLE, and
            // ActivityUtils.isFingerprintSupported decides which branch runs.
            if (ActivityUtils.isFingerprintSupported()) {
                resultPendingIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
            } else {
                resultPendingIntent = PendingIntent.getActivity(
                        context,
                        notificationId,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
            }
            // The default notification sound goes on the builder. On Android O and later the sound
            // set on the channel governs instead.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Accent color of the notification
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "IAM")
                    .setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(resultPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setColor(ContextCompat.getColor(context, 2131034166));
            // Only the "title" entry becomes visible text and the content text is left empty; the
            // body reaches the user only through the intent extra.
            if (remoteMessage.getData() != null) {
                notificationBuilder.setContentTitle(remoteMessage.getData().get("title"));
                notificationBuilder.setContentText("");
            }
            // Small notification icon
            if (ActivityUtils.isFingerprintSupported()) {
                // The icon follows the same isFingerprintSupported check that chose the
                // PendingIntent flags.
                notificationBuilder.setSmallIcon(2131623936);
            } else {
                notificationBuilder.setSmallIcon(2131623937);
            }
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                Log.e("IAMActivity", "sendNotification: ");
                // Channels exist only from Android O onward. Creating a channel whose id already
                // exists adds no second channel, so this can run for every notification. The "IAM"
                // id given to the builder is replaced here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("transaction_notification", "Transaction Notification", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder.setChannelId("transaction_notification");
                }
                // BaseApplication is marked active only when a notification manager was found,
                // just before the notification is posted.
                BaseApplication.getInstance().setActive(true);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
    }

}
