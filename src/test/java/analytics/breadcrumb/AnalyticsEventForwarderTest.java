/*
 * Checks that AnalyticsEventForwarder hands each event to its connector as origin, name and
 * parameters.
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
public class AnalyticsEventForwarderTest {
    @Test
    public void logsThroughConnector() {
        List<Object> logged = new ArrayList<>();
        Bundle bundle = new Bundle();
        new AnalyticsEventForwarder((origin, name, params) -> logged.addAll(List.of(origin, name, params)))
                .logEvent("login", bundle);
        // Bundle does not override equals, so this match holds only if the very bundle given to
        // logEvent reaches the connector, after the origin "clx" and the name.
        assertEquals(List.of("clx", "login", bundle), logged);
    }
}
