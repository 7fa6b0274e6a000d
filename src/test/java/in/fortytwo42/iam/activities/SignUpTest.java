/*
 * Tests the sign-up screen: number validation, the account lookup and which screen each account
 * state leads to. signUp optionally seeds an account in a given state, launches on the sign-up
 * screen and submits the number. calledFrom names the activity that started the current screen for
 * a result, which is how the tests see where a state led. Other tests check a failed lookup, an
 * interrupted permission request, country selection from the calling code, and the hidden settings
 * prompt.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Returns the Host so calls can be chained.
     */
    private static Host play(Host host, String... lines) throws Exception {
        for (String line : lines) {
            host.play(line);
        }
        return host;
    }

    /** Submits 9876543210 on the sign-up screen, the server holding it in the state given (or not). */
    private static Host signUp(String state) throws Exception {
        Host host = new Host();
        if (state != null) {
            host.play("server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"state\":\"" + state + "\"}");
        }
        return play(host, "pref current_status 2", "launch", "wait 2", "type ed_phone 9876543210", "tap btn_submit_mobile", "wait 2");
    }

    private static String calledFrom(Host host) {
        // getCallingActivity is null when the screen was not started for a result, so this throws
        // in that case.
        return host.screen().getCallingActivity().getClassName();
    }

    @Test
    public void aNewNumberIsSignedUpFromAFreshStart() throws Exception {
        // From a fresh install: two intro pages, the terms checkbox, then the number.
        Host host = play(new Host(), "launch", "wait 2", "tap btn_next", "tap btn_next", "tap tandcCheckBox", "tap btn_next",
                "wait 1", "type ed_phone 9876543210", "tap btn_submit_mobile", "wait 2");
        // The only account on the server is the one sign-up created.
        JsonNode account = IdentityServer.start(0).state().get("accounts").elements().next();
        assertEquals("+919876543210 PARTIALLY_ACTIVE", account.get("mobileNo").asText() + " " + account.get("state").asText());
        assertEquals(account.get("id").asText(), BaseApplication.getInstance().getAccountId());
        // The current screen must have been started for a result by EditAccountActivity.
        assertEquals(EditAccountActivity.class.getName(), calledFrom(host));
    }

    @Test
    public void theAccountStateDecidesTheNextScreen() throws Exception {
        // PROVISIONED is posted again: the server answers 409 with the account in the error body.
        Host host = signUp("PROVISIONED");
        assertTrue(IdentityServer.start(0).state().get("log").toString().contains("POST /v4/accounts -> 409"));
        assertEquals("a1", BaseApplication.getInstance().getAccountId());
        assertEquals(EditAccountActivity.class.getName(), calledFrom(host));
        // PARTIALLY_ACTIVE leads the same way as PROVISIONED.
        assertEquals(EditAccountActivity.class.getName(), calledFrom(signUp("PARTIALLY_ACTIVE")));
        assertEquals(AuthenticatorActivity.class, signUp("ACTIVE").screen().getClass());
        // An ACTIVE account sets current_status to 3.
        assertEquals(3, SharedPrefsManager.getInstance().getValue("current_status", 0));
        assertEquals(ChangePinActivity.class.getName(), calledFrom(signUp("FORGOT_PASSWORD_OTP_ATTEMPT")));
        assertTrue(signUp("BLOCKED").text().contains("This number is blocked"));
    }

    @Test
    public void aRefusedLookupOrAnInterruptedPermissionRequestGivesTheNumberBack() throws Exception {
        // The outage makes the account lookup fail.
        Host host = play(new Host(), "server POST /stub/outage {\"request\":\"GET v4/accounts\"}", "pref current_status 2", "launch", "wait 2",
                "type ed_phone 9876543210", "tap btn_submit_mobile", "wait 2");
        // After the failure the number field is editable again.
        assertTrue(host.screen().findViewById(R.id.ed_phone).isEnabled());
        // Empty arrays stand for a permission request that ended with no result.
        host.screen().onRequestPermissionsResult(1992, new String[0], new int[0]);
        host.play("wait 0.5");
        assertTrue(host.text(), host.text().contains("Permission needed!"));
    }

    @Test
    public void onlyAValidNumberEnablesSubmit() throws Exception {
        Host host = play(new Host(), "pref current_status 2", "launch", "wait 2");
        View submit = host.screen().findViewById(R.id.btn_submit_mobile);
        // A short number, 5555555555 and an empty field must each leave submit disabled.
        for (String number : new String[]{"98765", "5555555555", ""}) {
            host.play("type ed_phone " + number);
            assertFalse(number, submit.isEnabled());
        }
        // Another calling code selects its country.
        play(host, "type ed_phone +447911123456", "type ed_phone 7911123456");
        assertTrue(host.text().contains("United Kingdom (+44)"));
        assertTrue(submit.isEnabled());
    }

    @Test
    public void sixTapsOnTheOfflineLabelOpenTheSettingsPrompt() throws Exception {
        Host host = play(new Host(), "pref current_status 2", "launch", "wait 2");
        // Builds other than the release one (the host's) show the label.
        host.screen().findViewById(R.id.offline_text).setVisibility(View.VISIBLE);
        // Five taps are not enough to open the prompt.
        play(host, "wait 0.1", "tap offline_text", "tap offline_text", "tap offline_text", "tap offline_text", "tap offline_text");
        assertFalse(host.text().contains("Secure mode"));
        // The sixth tap opens it; choosing Secure mode and OK stores false under secureemode.
        play(host, "tap offline_text", "tap Secure mode", "tap OK");
        assertEquals(false, SharedPrefsManager.getInstance().getValue("secureemode", true));
    }
}
