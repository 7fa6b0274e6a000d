package analytics.breadcrumb;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import v2.g_2;

public class BreadcrumbEventReceiver implements BreadcrumbListener, x2.b_2 {
    private x2.a_2 eventHandler;

    /**
     * Produces {"name": name, "parameters": {bundle entries}}. The bundle must not be null. A
     * value JSONObject cannot hold makes this throw JSONException.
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

    @Override // x2.b_2
    public void a(x2.a_2 handler) {
        this.eventHandler = handler;
        g_2.f().b("Registered Firebase Analytics event receiver for breadcrumbs");
    }

    @Override // analytics.BreadcrumbListener
    public void onAnalyticsEvent(String name, Bundle bundle) {
        x2.a_2 handler = this.eventHandler;
        if (handler != null) {
            try {
                handler.a("$A$:" + buildEventLog(name, bundle));
            } catch (JSONException e) {
                g_2.f().k("Unable to serialize Firebase Analytics event to breadcrumb.");
            }
        }
    }
}
