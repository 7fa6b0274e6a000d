package analytics.breadcrumb;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;

public class AnalyticsEventForwarder implements EventLogger {
    private final AnalyticsConnector mAm;

    public AnalyticsEventForwarder(AnalyticsConnector connector) {
        this.mAm = connector;
    }

    @Override // analytics.EventLogger
    public void logEvent(String name, Bundle bundle) {
        this.mAm.logEvent("clx", name, bundle);
    }
}
