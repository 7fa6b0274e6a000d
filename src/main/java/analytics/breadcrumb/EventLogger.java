/*
 * Single-method interface that records an analytics event by name with a Bundle of parameters.
 */
package analytics.breadcrumb;

import android.os.Bundle;

/**
 * Logs an analytics event by name with its parameters.
 */
public interface EventLogger {
    void logEvent(String name, Bundle bundle);
}
