/*
 * Tests the pending-approvals home screen against the local identity server. home builds a Host
 * with a registered account and a licensed session, posts the given attempts, then launches and
 * logs in with PIN 123456. The checks then read the server's own state through attempts and log:
 * acknowledgement, approve and reject, paging, token refresh, filtering, sorting and expiry. Two
 * tests call ApprovalAttemptSync, CryptoHelper and DialogUtils directly. The @Before step clears
 * the app's static singletons so no test sees another's database or sync.
 */
package in.fortytwo42.iam.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.JsonNode;

import app.dao.IamDatabaseHelper;
import callbacks.ApprovalCallback;
import callbacks.AttemptView;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.activities.IAmActivity;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.host.Host;
import stubs.server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class PendingApprovalsTest {
    private Host host;

    /** A registered person behind the licence, the attempts an enterprise sent, then the login. */
    private void home(String... before) throws Exception {
        host = new Host();
        // The account's pin and the "licensed 123456" line must match, since the PIN typed at
        // login below is 123456 too.
        for (String line : new String[]{"server POST /stub/accounts {\"id\":\"a1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\"}",
                "pref user_id +919876543210", "pref account_id a1", "pref current_status 4", "licensed 123456"}) {
            host.play(line);
        }
        for (String line : before) {
            // A line starting with "{" becomes an attempt for this person:
            // "{\"transactionId\":\"T1\"}" is posted as
            // {"mobileNo":"+919876543210","transactionId":"T1"}. Any other line is played as it
            // stands.
            host.play(line.startsWith("{") ? "server POST /stub/approval-attempts {\"mobileNo\":\"+919876543210\"," + line.substring(1) : line);
        }
        // Attempts and stub changes are in place before launch, so the first listing after login
        // already sees them.
        for (String line : new String[]{"launch", "wait 3", "type pin_entry_view 123456", "tap btn_submit", "wait 2"}) {
            host.play(line);
        }
    }

    /** Transaction id -> consumer view, and the request log, as the server holds them. */
    private Map<String, JsonNode> attempts() throws Exception {
        Map<String, JsonNode> out = new HashMap<>();
        // Keyed by consumerView.transactionId, so two attempts with the same transaction id keep
        // only the last one read.
        IdentityServer.start(0).state().get("approvalAttempts").forEach(a -> out.put(a.at("/consumerView/transactionId").asText(), a.get("consumerView")));
        return out;
    }

    private String log() throws Exception {
        return IdentityServer.start(0).state().get("log").toString();
    }

    /** A new process: the app's singletons start empty. */
    @Before
    public void start() {
        // The Host constructor clears these too, but the tests that build no Host rely on this
        // reset alone.
        ReflectionHelpers.setStaticField(IamDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApprovalAttemptSync.class, "instance", null);
    }

    @Test
    public void listedAcknowledgedApprovedAndRejected() throws Exception {
        // Three attempts: T1 and T2 of type TRANSACTION, and A1 with no type given.
        home("{\"transactionId\":\"T1\",\"approvalAttemptType\":\"TRANSACTION\"}", "{\"transactionId\":\"T2\",\"approvalAttemptType\":\"TRANSACTION\"}",
                "{\"transactionId\":\"A1\"}");
        assertEquals(IAmActivity.class, host.screen().getClass());
        // Merely listing the attempts already marks A1 as RECEIVED_BY_CONSUMER on the server.
        assertEquals("RECEIVED_BY_CONSUMER", attempts().get("A1").get("acknowledgementStatus").asText());
        // The Reject tapped belongs to A1, as its REJECTED status below shows; two rows remain
        // afterwards.
        host.play("tap Reject");
        host.play("wait 2");
        assertTrue(host.text(), host.text().contains("2 results"));
        // The enterprise changes T1 meanwhile: the row's version goes stale.
        IdentityServer.start(0).state().get("approvalAttempts").forEach(a -> {
            // Only T1 is changed on the server, so the app's copy of that one row goes stale while
            // T2 stays current.
            if ("T1".equals(a.at("/consumerView/transactionId").asText())) {
                try {
                    host.play("server POST /stub/approval-attempts/" + a.get("id").asText() + " {\"transactionSummary\":\"Changed\"}");
                } catch (Exception e) {
                    // The lambda cannot throw checked exceptions, so a failed server line surfaces
                    // as an AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        // The first tap opens the approval for T1 and the second confirms it; afterwards one row
        // is left.
        host.play("tap approve");
        host.play("tap Approve");
        host.play("wait 2");
        assertTrue(host.text(), host.text().contains("1 result"));
        Map<String, JsonNode> attempts = attempts();
        assertEquals("REJECTED", attempts.get("A1").get("approvalStatus").asText());
        assertEquals("APPROVED", attempts.get("T1").get("approvalStatus").asText());
        // T2 was never decided, only acknowledged.
        assertEquals("RECEIVED_BY_CONSUMER", attempts.get("T2").get("acknowledgementStatus").asText());
        // The stale version: 409, the href refetched, resent.
        assertTrue(log(), log().matches(".*-> 409\",\"GET /v4/approval-attempts/[^\"]* -> 200\",\"POST [^\"]* -> 200.*"));
        // 64 lowercase hex digits is the length of hmacSha256Hex output, the same length the
        // signed-data test checks.
        assertTrue(attempts.get("T1").get("userSignedData").asText().matches("[0-9a-f]{64}"));
    }

    @Test
    public void pagesRefreshesTheTokenFiltersAndSorts() throws Exception {
        // Twelve attempts plus one token line: T0 to T11 with approvalTimeout 900 down to 889, all
        // from Demo Bank except T5 from City Bank.
        String[] lines = new String[13];
        for (int i = 0; i < 12; i++) {
            lines[i] = "{\"transactionId\":\"T" + i + "\",\"approvalAttemptType\":\"TRANSACTION\",\"approvalTimeout\":" + (900 - i)
                    + ",\"enterpriseName\":\"" + (i == 5 ? "City Bank" : "Demo Bank") + "\",\"transactionSummary\":\"Pay " + i + "\"}";
        }
        // Played last, after the attempts, so the app's first listing meets an expired token.
        lines[12] = "server POST /stub/tokens {\"expire\":\"app\"}";
        home(lines);
        // The first attempts request gets 401, and the very next request refreshes the token.
        assertTrue(log(), log().contains("GET /v4/approval-attempts -> 401\",\"POST /v4/tokens/refresh-token -> 200"));
        assertTrue(host.text(), host.text().contains("12 results"));
        host.play("tap Sort by expiry");
        // Pay 11 (timeout 889) before Pay 10 (timeout 890): the sort puts the nearest expiry
        // first.
        assertTrue(host.text(), host.text().indexOf("Pay 11") < host.text().indexOf("Pay 10"));
        host.play("tap Filter by enterprise");
        host.play("tap City Bank");
        // Only T5 is from City Bank, so one row remains.
        assertTrue(host.text(), host.text().contains("1 result") && host.text().contains("Pay 5"));
    }

    @Test
    public void expiredAttemptIsNotListed() throws Exception {
        // T1 times out after one second, well inside the waits of home; T2 keeps the default
        // timeout.
        home("{\"transactionId\":\"T1\",\"approvalAttemptType\":\"TRANSACTION\",\"approvalTimeout\":1,\"transactionSummary\":\"Old\"}",
                "{\"transactionId\":\"T2\",\"approvalAttemptType\":\"TRANSACTION\",\"transactionSummary\":\"New\"}");
        // The server holds T1 as TIMEOUT, and the list below leaves it out.
        assertEquals("TIMEOUT", attempts().get("T1").get("approvalStatus").asText());
        assertTrue(host.text(), host.text().contains("1 result") && host.text().contains("New") && !host.text().contains("Old"));
    }

    /** A stored attempt without an enterprise whose application no enterprise lists (a removed one). */
    @Test
    public void attemptOfAnUnlistedApplicationIsListed() throws Exception {
        // The first line posts x1, the second rewrites it with no enterprise and an application no
        // enterprise lists, and the third adds an ordinary attempt; both must show.
        home("{\"id\":\"x1\",\"approvalAttemptType\":\"TRANSACTION\",\"transactionSummary\":\"Old app\"}",
                "server POST /stub/approval-attempts/x1 {\"enterprise\":null,\"applicationId\":\"app-removed\"}",
                "{\"approvalAttemptType\":\"TRANSACTION\",\"transactionSummary\":\"New\"}");
        assertTrue(host.text(), host.text().contains("2 results") && host.text().contains("Old app"));
    }

    @Test
    public void signedDataIsSixtyFourHexDigits() throws Exception {
        SharedPrefsManager.getInstance().putValue("user_id", "+919876543210");
        // The signing key is derived from PIN 123456, as the "licensed" script line does.
        BaseApplication.getInstance().setKeyBytes(CryptoHelper.deriveKey("123456"));
        // Each digest starts with a zero hex digit one time in 16. Over 64 inputs that is very
        // likely to happen at least once, so a hex form that dropped leading zeros would show up
        // as a shorter string.
        for (int i = 0; i < 64; i++) {
            assertEquals(64, CryptoHelper.hmacSha256Hex("TXN," + i + ",APPROVED").length());
        }
    }

    /** A history sync (pending mode off) that ends its paging lets the next sync run. */
    @Test
    public void historySyncRunsAgainAfterItsLastPage() throws Exception {
        // No attempts are posted; only the sync's end of paging matters here.
        home();
        List<Integer> results = new ArrayList<>();
        // The view records only the status codes given to onResult; every other callback does
        // nothing.
        AttemptView view = new AttemptView() {
            public void onResult(int status) { results.add(status); }
            public void onHttpError(int code) { }
            public void retryNetwork() { }
            public void onError() { }
            public void showError(String title, String message) { }
        };
        for (int i = 0; i < 2; i++) {
            // The second argument turns pending mode off, so this is the history sync.
            ApprovalAttemptSync sync = ApprovalAttemptSync.getInstance(host.screen(), false);
            sync.addListener(view);
            sync.startSync();
            host.play("wait 2");
        }
        // Exactly one onResult(1) per round: the second round's sync ran after the first one's
        // last page.
        assertEquals(List.of(1, 1), results);
    }

    /** Each dialog's buttons close that dialog; the password dialog (status 100) works too. */
    @Test
    public void dialogButtonsActOnTheirOwnDialog() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Two dialogs of status 4 open one after the other, so the first one's buttons are reached
        // through its own reference.
        DialogUtils.showDialog(activity, null, null, "First", "OK", 4, null);
        Dialog first = ShadowDialog.getLatestDialog();
        DialogUtils.showDialog(activity, null, null, "Second", "OK", 4, null);
        Dialog second = ShadowDialog.getLatestDialog();
        // Clicking the first dialog's messageTextTwo closes that dialog only; the later one stays
        // open.
        first.findViewById(R.id.messageTextTwo).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        List<String> heard = new ArrayList<>();
        // Status 100 opens the password dialog; the callback records which outcome it heard.
        DialogUtils.showPinEntryDialog(activity, 100, false, new ApprovalCallback() {
            public void onCancelled() { heard.add("cancelled"); }
            public void onConfirmed() { heard.add("confirmed"); }
        }, null);
        Dialog password = ShadowDialog.getLatestDialog();
        // Confirming with nothing entered shows an error text and does not call onConfirmed.
        password.findViewById(R.id.messageText).performClick();
        assertTrue(((TextView) password.findViewById(R.id.text_error)).getText().length() > 0);
        // The cancel button closes the dialog, and onCancelled is heard exactly once.
        password.findViewById(R.id.messageTextTwo).performClick();
        assertFalse(password.isShowing());
        assertEquals(List.of("cancelled"), heard);
    }
}
