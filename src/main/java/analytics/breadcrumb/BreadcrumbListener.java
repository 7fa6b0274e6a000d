/*
 * Callback interface that receives each analytics event as a name plus a Bundle of parameters.
 */
package analytics.breadcrumb;

import android.os.Bundle;

/**
 * Told of each analytics event, by name with its parameters.
 */
public interface BreadcrumbListener {
    void onAnalyticsEvent(String name, Bundle bundle);
}
