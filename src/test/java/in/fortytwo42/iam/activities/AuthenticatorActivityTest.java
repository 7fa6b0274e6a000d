/*
 * Drives sign-up for an account the stub server holds as PARTIALLY_ACTIVE through the registration
 * challenge screen, using a scripted Host and the stub IdentityServer. Every test first calls
 * signUp, which seeds the server with the account and a policy listing the challenge types,
 * launches on the sign-up screen, submits the number and then plays the test's own lines.
 * Assertions read the Host's text dump, the current screen and the last attempt the server
 * recorded. assertPassed is the shared success check: the app has moved to EditAccountActivity and
 * the server holds the attempt as ACKNOWLEDGED.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import in.fortytwo42.iam.BaseApplication;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.Host;
import stubs.server.IdentityServer;

/** Registration challenges (attempt type 1) run from sign-up for a person whose set-up stopped part way. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {
    /**
     * Replaced on every signUp call, so play, assertPassed and host.text() are only meaningful
     * after signUp has run.
     */
    private Host host;

    /**
     * The challenges string is a JSON array spliced in as the policy's attempt entry, so
     * "[\"OTP\"]" yields a one-challenge policy. Lines typed later pass the challenges with the
     * fixed OTP, PIN and answer seeded here. The Host's final text is returned so callers can look
     * for messages.
     */
    private String signUp(String challenges, String... lines) throws Exception {
        host = new Host();
        // Both server posts run before launch so the lookup after the number is submitted finds
        // the account and policy; the stored device id matches the account's only device.
        play("server POST /stub/accounts {\"mobileNo\":\"+919876543210\",\"state\":\"PARTIALLY_ACTIVE\",\"pin\":\"246810\","
                        + "\"answers\":{\"Pet?\":\"Rex\"},\"devices\":[\"d1\"]}",
                "server POST /stub/policy {\"fixedOtp\":\"482913\",\"policy\":{\"MOBILE_REGISTRATION_ATTEMPT_V3\":" + challenges + "}}",
                "pref device_id d1", "pref current_status 2", "launch", "wait 2", "type ed_phone 9876543210", "tap btn_submit_mobile", "wait 2");
        // The test's own lines start once the number is submitted and the first challenge has had
        // two seconds to appear.
        play(lines);
        return host.text();
    }

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            host.play(line);
        }
    }

    /**
     * Walks the whole attempts array and keeps the final element, which gives the most recent
     * attempt; with no attempts it returns null and the caller's get would throw.
     */
    private static JsonNode attempt() {
        JsonNode last = null;
        for (JsonNode attempt : server().state().get("attempts")) {
            last = attempt;
        }
        return last;
    }

    /**
     * The tests read the server state through this after the Host's requests; the checked
     * IOException is rethrown unchecked so helpers need no throws clause.
     */
    private static IdentityServer server() {
        try {
            return IdentityServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void assertPassed() {
        // The Host text is the failure message, so a wrong screen reports what was on it.
        assertEquals(host.text(), EditAccountActivity.class, host.screen().getClass());
        assertEquals("ACKNOWLEDGED", attempt().get("attemptStatus").asText());
    }

    @Test
    public void otpBySmsConsent() throws Exception {
        // The SMS carries the policy's fixed OTP, so the code reaches the screen without any
        // typing.
        signUp("[\"OTP\"]", "sms <#> 482913 is your Security verification code.", "tap submit_button", "wait 2");
        assertPassed();
    }

    /** Priority order, wrong answers and attempts left: the question (priority 1), then the PIN. */
    @Test
    public void questionThenPin() throws Exception {
        // Max does not match the seeded answer Rex, so the question stays on screen with an error.
        assertTrue(signUp("[\"SEC_QA\",\"PASSWORD\"]", "type ed_value Max", "tap btn_submit", "wait 1").contains("Incorrect answer"));
        play("type ed_value Rex", "tap btn_submit", "wait 1", "tap pin_entry_view", "type pin_keyboard_container 135790", "tap btn_submit", "wait 1");
        // One wrong PIN against the seeded 246810 leaves 4 attempts.
        assertTrue(host.text(), host.text().contains("Incorrect PIN") && host.text().contains("4 attempts left"));
        play("tap pin_entry_view", "type pin_keyboard_container 246810", "tap btn_submit", "wait 2");
        assertPassed();
    }

    @Test
    public void simSendsTheSmsThenWaitsForTheServer() throws Exception {
        // allow grants the requested permission and sim sent reports the SMS as delivered; the
        // six-second wait lets the app hear back from the server before the check.
        signUp("[\"SIM_STATE\"]", "tap btn_action", "allow", "sim sent", "wait 6");
        assertPassed();
        // Compares the fifth value sent for the first challenge instance with this fixed value.
        assertEquals("8991000900000000001", attempt().get("challengeInstances").get(0).get("sent").get(4).get("value").asText());
    }

    /** A denial with a rationale to show: the explanation asks again, and the SMS goes once allowed. */
    @Test
    public void deniedSimPermissionIsAskedAgain() throws Exception {
        signUp("[\"SIM_STATE\"]", "tap btn_action");
        Activity screen = host.screen();
        // The rationale flag is set only for the first requested permission, which is enough for
        // the app to show its explanation.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        int[] denied = new int[asked.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission comes back
        // refused.
        Arrays.fill(denied, -1);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // Okay on the explanation asks again, and this time the permission is granted.
        play("wait 1", "tap Okay", "allow", "sim sent", "wait 6");
        assertPassed();
    }

    /** The challenges without a screen, then the last one's token fetched, kept and acknowledged. */
    @Test
    public void deviceChallengesThenTokenAndAcknowledgement() throws Exception {
        BaseApplication.getInstance().setPin("246810"); // the PIN the push screen takes for SHORT_PASS
        // None of these challenges waits for input, so one wait covers the whole chain.
        signUp("[\"SIM_ID\",\"INTERNET_MODE\",\"APP_SIGNATURE\",\"VERSION\",\"TOKEN\",\"PASS_EXPIRY\",\"DEV_BIND\",\"SHORT_PASS\"]", "wait 2");
        assertPassed();
        JsonNode challenges = attempt().get("challengeInstances");
        // Index 1 is INTERNET_MODE; its first sent value names the platform.
        assertEquals("ANDROID", challenges.get(1).get("sent").get(0).get("value").asText());
        assertFalse(challenges.get(2).get("sent").get(1).get("value").asText().isEmpty()); // the app's signature
        // The token the app keeps must be the one the server issued for this attempt.
        assertEquals(attempt().get("token").asText(), BaseApplication.getInstance().getAuthToken().getToken());
    }

    @Test
    public void integrityFailsWithoutPlayAndTheCodeSaysSo() throws Exception {
        // The test environment has no store services, so the INTEGRITY challenge fails and shows
        // its message.
        assertTrue(signUp("[\"INTEGRITY\"]", "wait 1").contains("Play Store Not Found"));
    }

    @Test
    public void unknownChallengeTypeStops() throws Exception {
        signUp("[\"FACE_ID\"]", "wait 1");
        // An unrecognised type leaves the app on the challenge screen and never acknowledges the
        // attempt.
        assertEquals(AuthenticatorActivity.class, host.screen().getClass());
        assertEquals("INITIATED", attempt().get("attemptStatus").asText());
    }

    @Test
    public void resendStartsANewAttemptWithANewCode() throws Exception {
        signUp("[\"OTP\"]");
        // Moves the main looper's clock on 60 seconds so any timer on the resend link has run out
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        play("tap resend_text", "wait 2");
        // Two OTPs are recorded: the first one and the one from the resend.
        assertEquals(2, server().state().get("otps").size());
        // The fixed OTP is the same for both, so the resent code is typed as 482913.
        play("sms 482913", "tap submit_button", "wait 2");
        assertPassed();
    }

    @Test
    public void offlineVerificationIsRetried() throws Exception {
        signUp("[\"OTP\"]", "sms 482913");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline tap.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see no connection when verifying.
        shadowOf(network).setActiveNetworkInfo(null);
        play("tap submit_button");
        assertTrue(host.text(), host.text().contains("Could not authenticate"));
        shadowOf(network).setActiveNetworkInfo(online);
        // With the network back, OK retries the same verification.
        play("tap OK", "wait 2");
        assertPassed();
    }
}
