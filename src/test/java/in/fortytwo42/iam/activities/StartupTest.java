/*
 * Drives app startup end to end through Host scripts: each test seeds preferences or server
 * accounts, plays "launch" and a wait, then checks which activity is on top and what it shows. The
 * start helper plays its lines in order on one fresh Host. Preferences and server stubs therefore
 * exist before the app first reads them at launch.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Host start(String... lines) throws Exception {
        Host host = new Host();
        for (String line : lines) {
            host.play(line);
        }
        return host;
    }

    @Test
    public void freshStartShowsTheIntroThenSignUp() throws Exception {
        Host host = start("launch", "wait 2");
        assertEquals(AppIntroActivity.class, host.screen().getClass());
        // Two taps on next pass the intro pages, the terms box is ticked, and the third next lands
        // on SignUpActivity.
        host.play("tap btn_next");
        host.play("tap btn_next");
        host.play("tap tandcCheckBox");
        host.play("tap btn_next");
        assertEquals(SignUpActivity.class, host.screen().getClass());
    }

    @Test
    public void storedCrashLogIsOfferedByMailThenStartupGoesOn() throws Exception {
        // The log is stored under crash_logs before "launch", so the app finds it on its first
        // start.
        String log = "java.lang.IllegalStateException: test crash at Foo.bar(Foo.java:12)";
        Host host = start("pref crash_logs " + log, "launch", "wait 2");
        // The mail offer is an app outside this one, so it shows through outsideApp, not screen.
        Intent chooser = host.outsideApp();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stored log travels unchanged as EXTRA_TEXT of the intent wrapped inside the chooser.
        assertEquals(log, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Leaving the chooser hands RESULT_CANCELED to the screen that opened it, and startup goes
        // on from there.
        host.play("back");
        host.play("wait 2");
        // With "x" as the default, this passes only while crash_logs is still stored and empty; a
        // removed key would return "x".
        assertEquals("", SharedPrefsManager.getInstance().getValue("crash_logs", "x"));
        assertEquals(AppIntroActivity.class, host.screen().getClass());
        host.play("back"); // one intro screen: the resume after the mail routes no second time
        // A null screen means the host's stack is empty, so one back finished the only screen
        // there was.
        assertNull(host.screen());
    }

    @Test
    public void registeredPersonIsLookedUpThenLogsIn() throws Exception {
        // The server account and the stored user_id and account_id describe the same person;
        // status 4 makes the app look the account up.
        Host host = start("server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "launch", "wait 3");
        assertEquals(AuthenticatorActivity.class, host.screen().getClass());
        // Passing host.text() as the message prints the whole screen when the check fails.
        assertTrue(host.text(), host.text().contains("Enter PIN"));
    }

    @Test
    public void blockedPersonIsRefused() throws Exception {
        Host host = start("server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"state\":\"BLOCKED\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "launch", "wait 3");
        assertTrue(host.text(), host.text().contains("Your account is blocked"));
    }

    @Test
    public void statusRoutesAfterSetUp() throws Exception {
        assertEquals(SignUpActivity.class, start("pref current_status 2", "launch", "wait 2").screen().getClass());
        Host host = start("pref current_status 3", "launch", "wait 2");
        assertEquals(AuthenticatorActivity.class, host.screen().getClass());
    }

    @Test
    public void rootedDeviceStopsAtTheWarning() throws Exception {
        // Robolectric lets the static Build.TAGS be set by reflection; with "test-keys" the app
        // stays on InitializeActivity and warns about a rooted device.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        Host host = start("launch", "wait 2");
        assertEquals(InitializeActivity.class, host.screen().getClass());
        assertTrue(host.text(), host.text().contains("rooted"));
    }

    @Test
    public void offlineStartStopsAtTheWarning() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check see no network, so startup stops at
        // the offline warning.
        shadowOf(manager).setActiveNetworkInfo(null);
        Host host = start("launch", "wait 2");
        assertTrue(host.text(), host.text().contains("offline"));
    }

    @Test
    public void accountChooserOpensBeforeAnyEmailIsStored() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // No email is stored beforehand, yet the chooser is started for a result, and request code
        // 5 comes through unchanged.
        ActivityUtils.startGoogleAccountChooser(activity, 5);
        assertEquals(5, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
