package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.fortytwo42.iam.utils.SharedPrefsManager;
import stubs.host.Host;

/** The screens of the home menu (issue 11), reached after the token login; issue 12's are in InfoScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    private Host home(String... lines) throws Exception {
        Host host = new Host();
        for (String line : new String[]{"server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\",\"pan\":\"ABCPE1234F\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "launch", "wait 3",
                "type pin_entry_view 123456", "tap btn_submit", "wait 2"}) {
            host.play(line);
        }
        for (String line : lines) {
            host.play(line);
        }
        return host;
    }

    @After
    public void forgetThePerson() {
        SharedPrefsManager.getInstance().putValue("current_status", 1);
    }

    @Test
    public void editProfileLoadsFromServerAndRejectsInvalidEntries() throws Exception {
        Host host = home("tap menu_edit_profile", "wait 2");
        assertTrue(host.text(), host.text().contains("ABCPE1234F"));
        host.play("type email_edit_text nomail");
        host.play("tap save");
        assertEquals(EditProfileActivity.class, host.screen().getClass());
        assertTrue(host.text(), host.text().contains("email_edit_text: (null)"));
    }
}
