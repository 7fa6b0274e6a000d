/*
 * Plays a scripted sign-up through Host against the stub IdentityServer: a phone number, the OTP,
 * a PIN with two refused tries, the confirmation and three security answers. The tests then check
 * the screen text, the account the server stored and its request log. The steps are JOB lines
 * played by index, so one test can stop partway and go on later, and another can skip the refused
 * PINs. Every flow ends at the licence refusal shown as "Server connection failed". One test gets
 * past it by reporting the SDK's success directly.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AccountSetUpTest {
    /** Sign-up and OTP; a mismatched PIN (14), one the policy refuses (18), the PIN and the answers. */
    private static final String[] JOB = {"pref current_status 2", "launch", "wait 1", "type ed_phone 9876543210",
            "tap btn_submit_mobile", "wait 1", "server GET /stub/otp?mobileNo=%2B919876543210", "type otp_input {otp}",
            "tap submit_button", "wait 1", "type pinEntryView#1 135790", "type pinEntryView#2 135791", "tap submitButton",
            "wait 1", "type pinEntryView#1 123456", "type pinEntryView#2 123456", "tap submitButton", "wait 1",
            "type pinEntryView#1 135790", "type pinEntryView#2 135790", "tap submitButton", "wait 1", "tap Okay", "wait 1",
            "type answer_field#1 Green VALLEY", "type answer_field#2 Dune", "type answer_field#3 Pasta", "tap submitButton", "wait 1"};

    /**
     * Plays JOB[from] up to but not including JOB[to] and returns the same host so calls chain.
     * For example, play(host, 0, 14) stops right after the wait that follows the mismatched
     * submit.
     */
    private static Host play(Host host, int from, int to) throws Exception {
        for (int i = from; i < to; i++) {
            host.play(JOB[i]);
        }
        return host;
    }

    /** The lines given, then the job for an account the server already holds, past the PIN mismatches. */
    private static Host setUpAgain(String... before) throws Exception {
        Host host = new Host();
        for (String line : before) {
            host.play(line);
        }
        // Indexes 0 to 9 cover launch, phone number and OTP; starting again at 18 skips the
        // mismatched and refused PINs and enters 135790 twice.
        play(host, 0, 10);
        return play(host, 18, JOB.length);
    }

    /**
     * Reads the first account in the stub server's state; the tests expect it to be the one signed
     * up or posted beforehand.
     */
    private static JsonNode account() throws Exception {
        return IdentityServer.start(0).state().get("accounts").elements().next();
    }

    /**
     * SHA-256 of the fixed prefix, the full number +919876543210 and the text, written as 64
     * lowercase hex digits. BigInteger(1, d) keeps the value positive, and %064x restores the
     * leading zeros that BigInteger drops.
     */
    private static String hash(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(("awdvhuklijngrdxa+919876543210" + text).getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, d));
    }

    @Test
    public void setUpEndsAtTheLicenceRefusalWithPinAnswersAndDeviceOnTheServer() throws Exception {
        Host host = play(new Host(), 0, 14);
        assertTrue(host.text(), host.text().contains("PINs do not match"));
        // The mismatch is caught on the device: no request touching passwords appears in the
        // server's log.
        assertFalse(IdentityServer.start(0).state().get("log").toString().contains("passwords"));
        play(host, 14, 18);
        assertTrue(host.text(), host.text().contains("does not match the PIN policy"));
        play(host, 18, JOB.length);
        assertTrue(host.text(), host.text().contains("Server connection failed"));
        JsonNode account = account();
        assertEquals(hash("135790"), account.get("pinHash").asText());
        // The answer typed as "Green VALLEY" is stored as the hash of "green valley", so answers
        // are lowercased before hashing and kept under the question's text.
        assertEquals(hash("green valley"), account.at("/answers/What is the name of your first school?").asText());
        assertEquals(3, account.get("answers").size());
        assertEquals(1, account.get("devices").size());
        assertEquals("PARTIALLY_ACTIVE", account.get("state").asText());
        // The app keeps the accepted PIN, not either of the refused ones.
        assertEquals("135790", BaseApplication.getInstance().getPin());
        // Retrying from the error dialog meets the same refusal.
        host.play("tap OK");
        host.play("wait 1");
        assertTrue(host.text(), host.text().contains("Server connection failed"));
    }

    @Test
    public void sdkSuccessActivatesGreetsAndRoutesToLogin() throws Exception {
        Host host = play(new Host(), 0, JOB.length);
        // Closes the refusal dialog left by the full script before the success is simulated.
        ShadowDialog.getLatestDialog().dismiss();
        // Behind the licence check: the SDK reports the registration (transaction 28) as done.
        ((EditAccountActivity) host.screen()).onSuccess(28, "SUCCESS");
        host.play("wait 1");
        assertEquals("ACTIVE", account().get("state").asText());
        assertTrue(host.text(), host.text().contains("You are all set"));
        // current_status moves from the 2 set by JOB[0] to 3.
        assertEquals(3, SharedPrefsManager.getInstance().getValue("current_status", 0));
        host.play("tap b_proceed");
        assertEquals(AuthenticatorActivity.class, host.screen().getClass());
    }

    @Test
    public void deviceAlreadyOnTheAccountCountsAsAdded() throws Exception {
        // The account already lists dev-1 and the app's device_id is dev-1, so the device POST
        // gets a 409, yet the flow still goes on to the licence step.
        Host host = setUpAgain("server POST /stub/accounts {\"mobileNo\":\"+919876543210\",\"state\":\"PARTIALLY_ACTIVE\",\"devices\":[\"dev-1\"]}",
                "pref device_id dev-1");
        assertTrue(IdentityServer.start(0).state().get("log").toString().contains("devices -> 409"));
        assertTrue(host.text(), host.text().contains("Server connection failed"));
    }

    @Test
    public void retryAfterANetworkFailureAddsTheDeviceAgain() throws Exception {
        Host host = setUpAgain("server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"state\":\"PARTIALLY_ACTIVE\"}",
                "server POST /stub/outage {\"request\":\"POST v4/accounts/a1/devices\",\"status\":0}");
        // The split length is the number of dropped device posts plus one, taken before the retry.
        int posts = IdentityServer.start(0).state().get("log").toString().split("devices -> dropped").length;
        host.play("tap OK");
        host.play("wait 1");
        String log = IdentityServer.start(0).state().get("log").toString();
        // The retry posts the device again, so the dropped count grows, while a split length of 2
        // means "questions -> 200" appears exactly once in the log.
        assertTrue(log, log.split("devices -> dropped").length > posts && log.split("questions -> 200").length == 2);
    }
}
