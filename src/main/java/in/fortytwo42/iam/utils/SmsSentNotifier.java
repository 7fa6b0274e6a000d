/*
 * Sends an SMS through SimSmsSender along with a broadcast PendingIntent for "SMS_SENT". If
 * AppState holds a callback, it is first registered as the receiver for the send result.
 */
package in.fortytwo42.iam.utils;

import android.app.PendingIntent;
import android.content.Intent;

public abstract class SmsSentNotifier {
  public static void registerSmsSentReceiver() {
    final PendingIntent sentPendingIntent = PendingIntent.getBroadcast(AppState.getContext(), 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
    // Without a callback the SMS is still sent, but no result receiver is registered here.
    if (AppState.getCallback() != null) {
      new SimSmsSender().registerResultReceiver("SMS_SENT", AppState.getCallback());
    }
    new SimSmsSender().sendSmsViaAvailableSim(sentPendingIntent);
  }
}
