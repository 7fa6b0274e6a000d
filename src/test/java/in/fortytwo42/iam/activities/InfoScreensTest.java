/*
 * Covers help from the OTP challenge, about, FAQ, subscribed applications and the QR id screen.
 * home creates a Host with one account, plays the caller's server lines before launch, logs in
 * with the PIN behind the licence, then plays the remaining lines in order. The @Before method
 * clears two static singletons so each test builds them afresh. The QR test decodes the drawn code
 * with ZXing and feeds it back through the scan tab, calling the activity's onSuccess directly to
 * stand in for the SDK answers.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.dao.IamDatabaseHelper;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;
import stubs.host.Host;

/** Help, about, FAQ, subscribed applications and the virtual crypto id (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Returns the same Host so calls can be chained or inlined into assertions.
     */
    private static Host play(Host host, String... lines) throws Exception {
        for (String line : lines) {
            host.play(line);
        }
        return host;
    }

    /** A registered person behind the licence logs in (after the lines' server requests), then the other lines. */
    private static Host home(String... lines) throws Exception {
        Host host = play(new Host(), "server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\"}");
        for (String line : lines) {
            if (line.startsWith("server")) {
                host.play(line);
            }
        }
        play(host, "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "licensed 123456",
                "launch", "wait 3", "type pin_entry_view 123456", "tap btn_submit", "wait 2");
        for (String line : lines) {
            if (!line.startsWith("server")) {
                host.play(line);
            }
        }
        return host;
    }

    /**
     * Sets the static instance fields to null so each test starts with fresh database and sync
     * helpers instead of ones left by an earlier test.
     */
    @Before
    public void start() {
        ReflectionHelpers.setStaticField(IamDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApprovalAttemptSync.class, "instance", null);
    }

    @Test
    public void helpFromTheOtpChallengeRestarts() throws Exception {
        // A fresh start walks the intro screens and terms, submits a number and opens help on the
        // OTP challenge.
        Host host = play(new Host(), "launch", "wait 2", "tap btn_next", "tap btn_next", "tap tandcCheckBox", "tap btn_next", "wait 1",
                "type ed_phone 9876543210", "tap btn_submit_mobile", "wait 3", "tap help_icon");
        assertTrue(host.text(), host.text().contains("Help") && host.text().contains("close_button"));
        host.play("tap close_button");
        // Closing help returns the app to InitializeActivity.
        assertEquals(InitializeActivity.class, host.screen().getClass());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        assertTrue(home("tap menu_about").text().contains("Version"));
    }

    @Test
    public void faqSwitchesTypeAndShowsServerError() throws Exception {
        Host host = home("tap menu_faq", "wait 1");
        assertTrue(host.text(), host.text().contains("What is Security?"));
        // Choosing the Security type replaces the question list.
        host.play("pick spinner Security");
        assertTrue(host.text(), host.text().contains("Is my PIN sent") && !host.text().contains("What is Security?"));
        // The outage makes GET v4/faqs fail, so reopening the screen shows a dialog and no
        // questions.
        play(host, "back", "server POST /stub/outage {\"request\":\"GET v4/faqs\"}", "tap menu_faq", "wait 1");
        assertTrue(host.text(), host.text().contains("dialog:\n") && !host.text().contains("question:"));
    }

    @Test
    public void faqAnsweredWithNoBodyShowsTheError() throws Exception {
        // A 204 answer has no body, which the screen reports as an unknown error.
        Host host = home("server POST /stub/outage {\"request\":\"GET v4/faqs\",\"status\":204}", "tap menu_faq", "wait 1");
        assertTrue(host.text(), host.text().contains("Unknown server error"));
    }

    @Test
    public void subscribedApplicationsComeFromSyncedAttempts() throws Exception {
        String attempt = "server POST /stub/approval-attempts {\"mobileNo\":\"+919876543210\",\"approvalAttemptType\":\"TRANSACTION\",\"applicationName\":";
        // Both attempts exist before login; the wait lets the sync fetch them before the
        // subscriptions screen opens.
        Host host = home(attempt + "\"Net Banking\"}", attempt + "\"Card Services\"}", "wait 1", "tap menu_subscriptions", "wait 1");
        assertTrue(host.text(), host.text().contains("Net Banking") && host.text().contains("Card Services"));
    }

    @Test
    public void qrRefusedOnBothTabsAndRoundTripsBehindTheLicence() throws Exception {
        Host host = home("tap menu_qr_code", "wait 2");
        // The first load fails, leaving a reload prompt and a connection toast.
        assertTrue(host.text(), host.text().contains("Tap to reload") && ShadowToast.getTextOfLatestToast().contains("Could not connect"));
        QRCodeActivity qr = (QRCodeActivity) host.screen();
        // An interrupted camera permission request (no results) stays on the code tab.
        qr.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Behind the licence the SDK hands over the id: tab 0 draws it encrypted.
        qr.onSuccess(11, "VCID-7781,2026");
        host.play("wait 0.5");
        // The QR is read back from the drawable's bitmap: pixels are copied out and decoded by
        // ZXing into the encrypted text.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // Tab 1 scans it: decrypted, its verification refused (retry dialog), then verified as the SDK would.
        play(host, "tap Scan ID", "wait 1", "scan " + code, "wait 2");
        // A dialog with no other content marks the refused verification.
        assertTrue(host.text(), host.text().contains("dialog:\n"));
        qr.onSuccess(12, "");
        host.play("wait 0.5");
        // After the verification succeeds the scanned id is shown.
        assertTrue(host.text(), host.text().contains("VCID-7781"));
    }
}
