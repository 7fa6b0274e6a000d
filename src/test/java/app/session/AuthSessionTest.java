/*
 * Pins the order of the create factories' parameters: each assertion reads back a value passed at
 * a known position, so reordering a factory's parameters breaks it.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import v2.Platform;

public class AuthSessionTest {
    @Test
    public void createsHoldValuesByPosition() {
        Platform platform = new Platform();
        AuthSession session = AuthSession.create(
                AuthSession.ApplicationInfo.create("app", "logo", "label", "banner", 7, platform),
                AuthSession.UserInfo.create("u1", "Ann", true),
                AuthSession.ApprovalDetails.create(2, "Acme", 3, 10L, 20L, true, 5, "now", "then"));
        // description comes from the fourth application argument and versionCode from the fifth;
        // attributes returns the same Platform that was passed last.
        assertEquals("banner", session.getApplication().getDescription());
        assertEquals(7, session.getApplication().getVersionCode());
        assertEquals(platform, session.getApplication().getAttributes());
        // The user name is the second user argument and active is the third.
        assertEquals("Ann", session.getUser().getUserName());
        assertTrue(session.getUser().isActive());
        // expiresAt is the fifth approval argument (20L, not 10L), count is the seventh (5) and
        // details is the last ("then").
        AuthSession.ApprovalDetails approval = session.getApproval();
        assertEquals(20L, approval.getExpiresAt());
        assertEquals(5, approval.getCount());
        assertEquals("then", approval.getDetails());
    }
}
