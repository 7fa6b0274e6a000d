/*
 * Checks that BreadcrumbEventReceiver turns an analytics event into one breadcrumb string for each
 * registered handler.
 */
package analytics.breadcrumb;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbEventReceiverTest {
    @Test
    public void eventBecomesBreadcrumb() {
        List<String> crumbs = new ArrayList<>();
        BreadcrumbEventReceiver receiver = new BreadcrumbEventReceiver();
        receiver.registerBreadcrumbHandler(crumbs::add);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        receiver.onAnalyticsEvent("login", bundle);
        // One event gives exactly one crumb: the "$A$:" prefix, then JSON with the name and the
        // bundle's entries as parameters. The exact match also fixes key order and spacing.
        assertEquals(List.of("$A$:{\"name\":\"login\",\"parameters\":{\"k\":\"v\"}}"), crumbs);
    }
}
