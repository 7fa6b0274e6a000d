/*
 * Turns analytics events into breadcrumb strings for whichever handler registers.
 * registerBreadcrumbHandler stores the handler. Each later onAnalyticsEvent serializes the event
 * to JSON, adds a prefix and passes the text on. Events that arrive before any handler is
 * registered are dropped.
 */
package analytics.breadcrumb;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

public class BreadcrumbEventReceiver implements BreadcrumbListener, BreadcrumbSource {
    private BreadcrumbHandler eventHandler;

    /**
     * Copies every bundle entry into a nested object. For example, name "login" with a single
     * entry method=pin gives an object whose name is "login" and whose parameters are
     * {"method":"pin"}. A non-finite number value makes put throw JSONException.
     */
    private static String buildEventLog(String name, Bundle bundle) throws JSONException {
        JSONObject event = new JSONObject();
        JSONObject parameters = new JSONObject();
        for (String key : bundle.keySet()) {
            parameters.put(key, bundle.get(key));
        }
        event.put("name", name);
        event.put("parameters", parameters);
        return event.toString();
    }

    @Override // BreadcrumbSource
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        this.eventHandler = handler;
        Logger.getLogger().d("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override // analytics.BreadcrumbListener
    public void onAnalyticsEvent(String name, Bundle bundle) {
        // The field is read once into a local, so the null check and the call use the same
        // handler.
        BreadcrumbHandler handler = this.eventHandler;
        if (handler != null) {
            try {
                handler.handleBreadcrumb("$A$:" + buildEventLog(name, bundle));
            } catch (JSONException e) {
                Logger.getLogger().w("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
