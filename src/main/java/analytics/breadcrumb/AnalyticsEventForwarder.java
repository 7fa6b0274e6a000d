/*
 * Passes each logged event, with its name and parameter bundle, to the analytics connector under
 * the fixed origin "clx". It keeps no other state.
 */
package analytics.breadcrumb;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsEventForwarder implements EventLogger {
    private final AnalyticsConnector connector;

    public AnalyticsEventForwarder(AnalyticsConnector connector) {
        this.connector = connector;
    }

    @Override // analytics.EventLogger
    public void logEvent(String name, Bundle bundle) {
        this.connector.logEvent("clx", name, bundle);
    }
}
