/*
 * Writes into AppState for callers, forwarding each setter straight to it. registerCallback also
 * calls SmsSentNotifier.registerSmsSentReceiver after storing the callback, and UiCallback lists
 * the UI events the stored callback handles.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;

public abstract class AppStateHelper {
    public static void initialize(Context applicationContext) {
        AppState.setContext(applicationContext);

    }

    public static void registerCallback(UiCallback callback) {
        // The callback is stored before the SMS-sent receiver is registered, so AppState already
        // holds it when that registration runs.
        AppState.setCallback(callback);
        SmsSentNotifier.registerSmsSentReceiver();
    }

    public static void setSessionId(String sessionId) {
        AppState.setSessionId(sessionId);
    }

    public static void setReceiverNumber(String receiverNumber) {
        AppState.setReceiverNumber(receiverNumber);
    }

    /**
     * The instance given to registerCallback is the one AppState.getCallback returns.
     */
    public interface UiCallback {
        void showToast(CharSequence body, int toastDuration);

        void onCancel();

        void onSmsSent();

        void onGenericFailure();

        void onShow();

        void onRadioOff();

        void onNullPdu();

        void onNoService();
    }
}
