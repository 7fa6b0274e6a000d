/*
 * Tests approval pushes end to end. push seeds an account of the given status and one approval
 * attempt, sends a push carrying the server's notification payload, then plays the given lines.
 * open uses status 4, taps the notification and types PIN 123456. The checks read the screen,
 * toasts, posted notifications and the single attempt's status on the server.
 */
package in.fortytwo42.iam.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import in.fortytwo42.iam.activities.NotificationHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class PushApprovalTest {
    /** A registered person, a pushed attempt of the type, its notification opened and the PIN typed. */
    private Host open(String type) throws Exception {
        // The type must end in a quote: "TRANSACTION\"" completes the body as
        // "approvalAttemptType":"TRANSACTION"}.
        return push(4, type + "\"", "tap-notification", "type pin_entry_view 123456", "wait 3");
    }

    /** A person of the status, a pushed attempt ("TYPE\"" and more fields), then the lines. */
    private Host push(int status, String attempt, String... then) throws Exception {
        Host host = new Host();
        // The attempt text is spliced into the JSON, so extra fields can follow the type:
        // `ENCRPYTED_MESSAGE","approvalTimeout":2` yields
        // ..."ENCRPYTED_MESSAGE","approvalTimeout":2}.
        for (String line : new String[]{"server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status " + status,
                "server POST /stub/approval-attempts {\"mobileNo\":\"+919876543210\",\"approvalAttemptType\":\"" + attempt + "}",
                "push {\"title\":\"Approve\"}"}) {
            host.play(line);
        }
        for (String line : then) {
            host.play(line);
        }
        return host;
    }

    private String status() throws Exception {
        // Each test posts one attempt, so the first element is the one acted on.
        return IdentityServer.start(0).state().get("approvalAttempts").elements().next().get("consumerView").get("approvalStatus").asText();
    }

    @Test
    public void pushOpensTheAttemptAndThePinMeetsTheLicenceRefusal() throws Exception {
        Host host = open("TRANSACTION");
        assertEquals(NotificationHandlerActivity.class, host.screen().getClass());
        // Without the licence, the PIN login ends in "Network not available" and Reject stays
        // disabled.
        assertTrue(host.text(), host.text().contains("Network not available") && host.text().contains("Reject [button, disabled]"));
    }

    /** Behind the licence: the SDK's verify success starts the token chain, then approve or reject. */
    @Test
    public void behindTheLicenceTheTokenChainLetsApproveAndReject() throws Exception {
        // Each action gets its own Host, so the second round starts from a fresh phone and a reset
        // server.
        for (String action : new String[]{"approve_layout", "reject_button"}) {
            Host host = open("TRANSACTION");
            host.play("server POST /stub/tokens {\"expire\":\"auth\"}"); // the chain refreshes on 401
            ((NotificationHandlerActivity) host.screen()).onSuccess(3, "esc");
            // After the direct onSuccess call, two seconds let the token chain finish before the
            // tap.
            host.play("wait 2");
            host.play("tap " + action);
            host.play("wait 3");
            // Maps the tapped control to the status and toast expected: "Transaction APPROVED" or
            // "Transaction REJECTED".
            String decided = action.equals("approve_layout") ? "APPROVED" : "REJECTED";
            assertEquals("Transaction " + decided, ShadowToast.getTextOfLatestToast());
            assertEquals(decided, status());
        }
    }

    @Test
    public void notifiesOnlyAtStatusFour() throws Exception {
        // Status 3 with no further lines: the push arrives, but no notification is posted.
        push(3, "TRANSACTION\"");
        assertEquals(0, RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    /** Five characters start nothing; the sixth starts the PIN login and the licence refusal shows. */
    @Test
    public void theSixthCharacterStartsThePinLogin() throws Exception {
        // Typing into the PIN field replaces its text, so "12345" stays five digits and no login
        // starts.
        Host host = push(4, "TRANSACTION\"", "tap-notification", "type pin_entry_view 12345", "wait 2");
        assertTrue(host.text(), !host.text().contains("Network not available"));
        // The second type replaces the five digits with six, and that starts the login.
        host.play("type pin_entry_view 123456");
        host.play("wait 3");
        assertTrue(host.text(), host.text().contains("Network not available"));
    }

    @Test
    public void anExpiredAttemptCannotBeSubmitted() throws Exception {
        // A two-second timeout runs out during the three-second wait, so the submit control shows
        // EXPIRED and is disabled.
        Host host = push(4, "ENCRPYTED_MESSAGE\",\"approvalTimeout\":2", "tap-notification", "wait 3");
        assertTrue(host.text(), host.text().contains("EXPIRED [button, disabled]"));
    }
}
