/*
 * Checks that AdvertisingIdProxy passes both of its calls through to the stub it wraps and returns
 * the stub's results.
 */
package advertising.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdProxyTest {
    /**
     * Stays null unless the stub's setter runs; assertTrue then unboxes it, so a call that never
     * reached the stub fails with a NullPointerException rather than an assertion.
     */
    private Boolean limitSet;

    @Test
    public void readsIdAndSetsLimitAcrossBinder() throws Exception {
        AdvertisingIdProxy proxy = new AdvertisingIdProxy(new AdvertisingIdStub() {
            public String getAdvertisingId() { return "ad-id"; }
            public boolean setLimitAdTracking(boolean enabled) { limitSet = enabled; return true; }
        });
        assertEquals("ad-id", proxy.getAdvertisingId());
        assertTrue(proxy.setLimitAdTracking(true));
        assertTrue(limitSet);
    }
}
