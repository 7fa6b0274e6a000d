/*
 * Checks the lock shown when a logged-in user leaves the app and comes back. lockedOut signs in
 * against the stub server, plays any extra lines such as an enrolled fingerprint, sends the app
 * home and resumes it. Each test then drives ValidationActivity with PINs, fingerprint results or
 * a cancel, and checks which screen, message or counter follows.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.dao.IamDatabaseHelper;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.FingerprintDialogFragment;
import in.fortytwo42.iam.fragments.ValidationPinFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Set by lockedOut and used by pin, so lockedOut must run first in every test.
     */
    private Host host;

    /** A registered person behind the licence logs in, is home, leaves the app and comes back. */
    private void lockedOut(String... before) throws Exception {
        host = new Host();
        // The stub account's PIN 123456 is what the login below types and what unlocks the app
        // later.
        for (String line : new String[]{"server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "licensed 123456",
                "launch", "wait 3", "type pin_entry_view 123456", "tap btn_submit", "wait 2"}) {
            host.play(line);
        }
        // Extra lines run after login and before home, so a setting like an enrolled finger is in
        // place when the lock appears.
        for (String line : before) {
            host.play(line);
        }
        host.play("home");
        host.play("resume");
        assertEquals(ValidationActivity.class, host.screen().getClass());
    }

    /**
     * Submits one PIN on the lock screen and waits half a second for the result.
     */
    private void pin(String pin) throws Exception {
        host.play("type pinEntryView " + pin);
        host.play("tap submitButton");
        host.play("wait 0.5");
    }

    @Before
    public void start() {
        // These singletons live in static fields that outlast a test; clearing them makes each
        // test build its own instead of reusing the last test's.
        ReflectionHelpers.setStaticField(IamDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApprovalAttemptSync.class, "instance", null);
    }

    @Test
    public void offlinePinUnlocksAfterOneWrongTry() throws Exception {
        lockedOut();
        pin("111111");
        // One wrong try out of five leaves 4.
        assertTrue(host.text(), host.text().contains("Wrong PIN") && host.text().contains("4 attempt(s) left"));
        pin("123456");
        assertEquals(IAmActivity.class, host.screen().getClass());
    }

    @Test
    public void fiveWrongPinsRestartTheApp() throws Exception {
        lockedOut();
        for (int i = 1; i <= 5; i++) {
            // Builds 111111, 211111 and so on up to 511111, none equal to 123456, so all five
            // fail.
            pin(i + "11111");
        }
        assertTrue(host.text(), host.text().contains("0 attempt(s) left") && host.text().contains("Too many wrong attempts"));
        assertEquals(-1, ActivityUtils.getOfflinePasswordCounter());
        host.play("tap Confirm");
        // Confirming restarts the app at InitializeActivity.
        assertEquals(InitializeActivity.class, host.screen().getClass());
    }

    /** A confirmed cancel returns 0 and home closes; closing the fingerprint asks the PIN. */
    @Test
    public void cancelNeverUnlocks() throws Exception {
        lockedOut("finger enrolled");
        host.play("tap Close");
        // After the fingerprint dialog closes, the PIN screen's submitButton shows up in the
        // host's text.
        assertTrue(host.text(), host.text().contains("submitButton"));
        host.play("back");
        host.play("tap No, cancel");
        // A null screen means no activity is left: the app closed instead of unlocking.
        assertEquals(null, host.screen());
    }

    @Test
    public void fingerprintFailureKeepsTheLockAndSuccessUnlocks() throws Exception {
        lockedOut("finger enrolled");
        host.play("finger fail");
        // A failed fingerprint leaves ValidationActivity in front.
        assertEquals(ValidationActivity.class, host.screen().getClass());
        host.play("finger ok");
        assertEquals(IAmActivity.class, host.screen().getClass());
    }

    /** The first-login extra counts only from the app's own screens: it asks the PIN, not the finger. */
    @Test
    public void firstLoginOnlyFromTheOwnApp() throws Exception {
        lockedOut("finger enrolled");
        host.play("finger ok");
        // Marks the app as initialised before first-login validation is requested from one of its
        // own screens.
        BaseApplication.setInitialized(true);
        ActivityUtils.showFirstLoginValidation(host.screen(), true);
        host.play("wait 0.5");
        assertTrue(((ValidationActivity) host.screen()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidationPinFragment);
        // Built directly by Robolectric with the extra set, outside the app's own flow. It shows
        // the fingerprint dialog, so the extra alone does not force the PIN.
        ValidationActivity foreign = Robolectric.buildActivity(ValidationActivity.class, new Intent().putExtra("firstlogin", true)).setup().get();
        assertTrue(foreign.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FingerprintDialogFragment);
    }
}
