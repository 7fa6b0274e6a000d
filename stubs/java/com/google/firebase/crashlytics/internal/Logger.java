package com.google.firebase.crashlytics.internal;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics' internal Logger (not served): the members
 * analytics.breadcrumb.BreadcrumbEventReceiver calls, writing to the Android log.
 */
public class Logger {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Logs without the level check the Crashlytics Logger makes.
     */
    public void d(String text) {
        Log.d("FirebaseCrashlytics", text);
    }

    public void w(String text) {
        Log.w("FirebaseCrashlytics", text);
    }
}
