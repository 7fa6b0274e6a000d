/*
 * Tests the home menu screens reached after logging in with the PIN behind the licence: edit
 * profile, change PIN and change mobile number. home seeds an account with a PAN, launches as a
 * registered person, enters the PIN and then plays the test's lines. account reads that account
 * back from the stub server so each test can check what was or was not saved. The @After method
 * resets current_status after every test. The last test calls IAMCI2Helper directly, with no
 * screen.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.fortytwo42.iam.listeners.IAMCI2Listener;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.IAMCI2Helper;
import in.fortytwo42.iam.utils.SharedPrefsManager;
import stubs.host.Host;
import stubs.server.IdentityServer;

import static org.robolectric.Shadows.shadowOf;

/** The screens of the home menu (issue 11), reached after the token login; issue 12's are in InfoScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * The fixed lines seed account a1 with a PAN, mark the person registered and licensed, then
     * log in with 123456; the caller's lines follow.
     */
    private Host home(String... lines) throws Exception {
        Host host = new Host();
        for (String line : new String[]{"server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\",\"pan\":\"ABCPE1234F\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "licensed 123456", "launch", "wait 3",
                "type pin_entry_view 123456", "tap btn_submit", "wait 2"}) {
            host.play(line);
        }
        for (String line : lines) {
            host.play(line);
        }
        return host;
    }

    /**
     * A JSON pointer into the server state; if a1 is absent, Jackson's at returns a missing node
     * instead of null.
     */
    private static JsonNode account() throws Exception {
        return IdentityServer.start(0).state().at("/accounts/a1");
    }

    @After
    public void forgetThePerson() {
        // Puts current_status back to 1 after each test.
        SharedPrefsManager.getInstance().putValue("current_status", 1);
    }

    @Test
    public void editProfileLoadsFromServerAndRejectsInvalidEntries() throws Exception {
        Host host = home("tap menu_edit_profile", "wait 2");
        assertTrue(host.text(), host.text().contains("ABCPE1234F"));
        // An address without an at sign is invalid.
        host.play("type email_edit_text nomail");
        host.play("tap save");
        assertEquals(EditProfileActivity.class, host.screen().getClass());
        // The save keeps the screen open, and the email field reads (null).
        assertTrue(host.text(), host.text().contains("email_edit_text: (null)"));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void editProfileEntriesAndAnEarlyBackDoNotCrash() throws Exception {
        // Backing out before the load finishes and then opening the PAN and email editors must
        // leave the app on EditProfileActivity.
        Host host = home("tap menu_edit_profile", "back", "wait 2", "tap menu_edit_profile", "wait 2", "tap b_change_pan_details", "tap edit_email_text_view");
        assertEquals(EditProfileActivity.class, host.screen().getClass());
    }

    @Test
    public void editProfileSavesAndShowsAgain() throws Exception {
        Host host = home("tap menu_edit_profile", "wait 2", "type pan_edit_text PQRPX6789K", "type aadhar_edit_text 123456789012",
                "type email_edit_text new@mail.in", "tap save", "wait 3");
        JsonNode info = account().get("accountInfo");
        // All three entries reach the server even though the SDK step then fails.
        assertEquals("new@mail.in PQRPX6789K 123456789012", info.get("email").asText() + " " + info.get("pan").asText() + " " + info.get("aadhar").asText());
        assertTrue(host.text(), host.text().contains("Network error")); // the SDK update: licence refused
        host.play("tap Cancel");
        host.play("tap menu_edit_profile");
        host.play("wait 2");
        // Reopening the screen loads the saved Aadhaar number from the server.
        assertTrue(host.text(), host.text().contains("aadhar_edit_text: 123456789012"));
    }

    @Test
    public void invalidPanAadhaarAndEmailAreNotSaved() throws Exception {
        Host host = home("tap menu_edit_profile", "wait 2", "type pan_edit_text ABC12", "type aadhar_edit_text 1234",
                "type email_edit_text nomail", "tap save", "wait 2");
        assertTrue(host.text(), host.text().contains("Please enter a valid PAN"));
        assertTrue(host.text(), host.text().contains("Please enter a valid Aadhaar number"));
        // Nothing was saved: the account info still holds only the seeded PAN.
        assertEquals("{\"pan\":\"ABCPE1234F\"}", account().get("accountInfo").toString());
    }

    /**
     * Host lines joined with pipes: the new PIN entered twice, then submit. Callers split it.
     */
    private static final String NEW_PIN = "type pinEntryView#1 246810|type pinEntryView#2 246810|tap submitButton|wait 3";

    @Test
    public void changePinSavesTheNewHash() throws Exception {
        // The split pattern escapes the pipe, which would otherwise mean alternation in a regex.
        Host host = home(("tap menu_change_pin|wait 2|type pin_entry_view 123456|tap btn_submit|wait 3|" + NEW_PIN).split("\\|"));
        // The server stores the salted SHA-256 hash of the new PIN, not the PIN itself.
        assertEquals(CryptoHelper.sha256WithSalt("246810"), account().get("pinHash").asText());
        assertTrue(host.text(), host.text().contains("Connection error")); // the SDK change: licence refused
    }

    @Test
    public void changePinAuthenticatesWithTheIntentsAttemptType() throws Exception {
        new Host();
        // Intent extra values 1 to 4 map to attempt types in this order; for example extra 3 reads
        // expected[2], which is 8.
        int[] expected = {5, 6, 8, 7};
        for (int type = 1; type <= 4; type++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePinActivity.class).putExtra("intent", type);
            org.robolectric.android.controller.ActivityController<ChangePinActivity> screen = Robolectric.buildActivity(ChangePinActivity.class, intent);
            ChangePinActivity activity = screen.get();
            // The calling activity is set before setup so it is already in place when the activity
            // is created.
            shadowOf(activity).setCallingActivity(new ComponentName(activity, IAmActivity.class));
            screen.setup();
            // Setup must start the authentication screen for a result, carrying the mapped attempt
            // type.
            assertEquals(expected[type - 1], shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("attempt_type", 0));
        }
    }

    @Test
    public void changeMobileNumberSavesTheNewNumber() throws Exception {
        Host host = home("tap menu_change_mobile", "type ed_phone 98765");
        // A five-digit number keeps submit disabled.
        assertTrue(host.text(), host.text().contains("Submit [button, disabled]"));
        for (String line : new String[]{"type ed_phone 9812345678", "tap btn_submit_mobile", "wait 2",
                "server GET /stub/otp?mobileNo=%2B919812345678", "type otp_input {otp}", "tap submit_button", "wait 3"}) {
            host.play(line);
        }
        assertTrue(host.text(), host.text().contains("Mobile number changed"));
        assertEquals("+919812345678", account().get("mobileNo").asText());
    }

    @Test
    public void serverRefusalLeavesTheNumberUnchanged() throws Exception {
        // Account a2 already holds the target number, so the server refuses the change.
        Host host = home("server POST /stub/accounts {\"id\":\"a2\",\"mobileNo\":\"+919812345678\",\"pin\":\"111111\"}",
                "tap menu_change_mobile", "type ed_phone 9812345678", "tap btn_submit_mobile", "wait 2");
        assertTrue(host.text(), host.text().contains("already registered"));
        // a1 keeps its original number.
        assertEquals("+919876543210", account().get("mobileNo").asText());
    }

    /** A mobile change disposes the SDK, launched or not; the next transaction still runs (here: the licence refuses it). */
    @Test
    public void disposeBeforeAnyLaunchLeavesTheSdkFree() {
        IAMCI2Helper helper = new IAMCI2Helper();
        List<Integer> refused = new ArrayList<>();
        // Only network errors are recorded; success and plain errors are ignored.
        helper.setIamci2Listener(new IAMCI2Listener() {
            public void onSuccess(int requestId, String response) { }
            public void onError(String error) { }
            public void onNetworkError(int requestId) { refused.add(requestId); }
        });
        helper.disposeCrypto();
        helper.updateToIAMCI2("u1", "o1", "k1");
        // The update after dispose runs and gets exactly one network refusal, for request id 1.
        assertEquals(List.of(1), refused);
    }
}
