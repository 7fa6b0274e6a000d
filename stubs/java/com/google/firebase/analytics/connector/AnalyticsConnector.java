package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * Stand-in for Firebase Analytics' AnalyticsConnector (not served): the one member
 * analytics.breadcrumb.AnalyticsEventForwarder calls.
 */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle params);
}
