package analytics.breadcrumb;

import android.os.Bundle;

public class AnalyticsEventForwarder implements EventLogger {
    private final q2.a_2 mAm;

    public AnalyticsEventForwarder(q2.a_2 connector) {
        this.mAm = connector;
    }

    @Override // analytics.EventLogger
    public void logEvent(String name, Bundle bundle) {
        this.mAm.c("clx", name, bundle);
    }
}
