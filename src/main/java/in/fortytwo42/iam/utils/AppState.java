/*
 * Holds process-wide static state for the app: an Android Context, the UI callback, a session id
 * and a receiver number. Each value sits in a static field with a plain getter and setter, stays
 * until it is overwritten, and is null until its setter runs.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;

public abstract class AppState {
    /**
     * Holds whatever Context was last passed to setContext; AppStateHelper.initialize passes the
     * application context.
     */
    private static Context context;
    private static AppStateHelper.UiCallback callback;
    private static String sessionId;
    private static String receiverNumber;

    public static Context getContext() {
        return context;
    }

    public static AppStateHelper.UiCallback getCallback() {
        return callback;
    }

    public static void setContext(Context context) {
        AppState.context = context;

    }

    public static void setCallback(AppStateHelper.UiCallback callback) {
        AppState.callback = callback;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        AppState.sessionId = sessionId;
    }

    public static String getReceiverNumber() {
        return receiverNumber;
    }

    public static void setReceiverNumber(String receiverNumber) {
        AppState.receiverNumber = receiverNumber;
    }
}
