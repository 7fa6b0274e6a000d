/*
 * Tests the history screen with its date, status, search and sort filters, and bulk approval, both
 * opened from a logged-in home. home seeds an account and three approval attempts of one type,
 * optionally gives them statuses, then launches as a registered person and enters the PIN on the
 * keypad. history sets the date range and applies it; rows cuts the Host text down to summary
 * lines in display order, so assertions compare the list alone. approve selects rows and confirms
 * with the PIN, leaving the final Done tap to the test so the server can change first. statuses
 * reads each attempt's status back from the server.
 */
package in.fortytwo42.iam.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import in.fortytwo42.iam.custom.TextViewWithImages;
import in.fortytwo42.iam.utils.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Host;

/** History with its filters and bulk approval, from the home menu behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HistoryAndBulkTest {
    /**
     * Set by home; every other helper plays on it.
     */
    private Host host;

    /** The server holds three attempts of the type (ids a1..a3, the last one modified in January); a logged-in home. */
    private void home(String type, String... statuses) throws Exception {
        // When statuses are given, at least three are needed because statuses[i] is read for i
        // from 0 to 2; with none, the attempts keep the server's initial state.
        host = new Host();
        play("server POST /stub/accounts {\"id\":\"acc-1\",\"mobileNo\":\"+919876543210\",\"pin\":\"123456\"}");
        String[] summaries = {"Wire transfer 5,000", "Login to Net Banking", "Wire transfer 900"};
        for (int i = 0; i < 3; i++) {
            play("server POST /stub/approval-attempts {\"id\":\"a" + (i + 1) + "\",\"mobileNo\":\"+919876543210\",\"approvalAttemptType\":\""
                    + type + "\",\"transactionSummary\":\"" + summaries[i] + "\"}");
            if (statuses.length > 0) {
                // Only a3 gets an explicit modification time, which lets the date-range test tell
                // it apart from a1 and a2.
                play("server POST /stub/approval-attempts/a" + (i + 1) + " {\"approvalStatus\":\"" + statuses[i] + "\""
                        + (i == 2 ? ",\"dateTimeModified\":1767700000000}" : "}"));
            }
        }
        // The six digit taps enter the seeded PIN 123456 before submit; current_status 4 starts
        // the app as a registered person.
        play("pref user_id +919876543210", "pref account_id acc-1", "pref current_status 4", "launch", "wait 3",
                "tap 1", "tap 2", "tap 3", "tap 4", "tap 5", "tap 6", "tap btn_submit", "database k", "wait 2");
    }

    private void play(String... lines) throws Exception {
        for (String line : lines) host.play(line);
    }

    /**
     * Dates go in through the picker with a date line and OK; the extra lines run after both dates
     * are set and before btn_change applies the filter.
     */
    private void history(String from, String to, String... more) throws Exception {
        play("tap menu_history", "tap ed_from", "date " + from, "tap OK", "tap ed_to", "date " + to, "tap OK");
        play(more);
        play("tap btn_change", "wait 2");
    }

    private String rows() {
        // In multiline mode this deletes every line, newline included, that does not start with
        // two spaces then "summary: "; for example "x\n  summary: A\ny\n" becomes "  summary:
        // A\n". A final line without a trailing newline is not removed.
        return host.text().replaceAll("(?m)^(?!  summary: ).*\\n", "");
    }

    @Test
    public void historyListsWhatTheServerHoldsAsDone() throws Exception {
        home("AUTHENTICATION", "APPROVED", "REJECTED", "TIMEOUT");
        history("2026-01-01", "2026-12-31");
        assertEquals(CalendarFilterSelectionActivity.class, host.screen().getClass());
        // The server's TIMEOUT is expected to show as EXPIRED.
        assertTrue(host.text(), host.text().contains("approval_status: APPROVED") && host.text().contains("approval_status: REJECTED")
                && host.text().contains("approval_status: EXPIRED"));
    }

    @Test
    public void historyFiltersByDatesStatusSearchAndSort() throws Exception {
        home("AUTHENTICATION", "APPROVED", "REJECTED", "TIMEOUT");
        history("2026-01-01", "2026-01-31");
        // Only a3 falls inside the one-month range.
        assertEquals("  summary: Wire transfer 900\n", rows());
        play("back");
        // A start after the end: the end moves to the end of today, which its field shows.
        play("tap menu_history", "tap ed_from", "date 2026-01-01", "tap OK", "tap ed_to", "date 2026-01-31", "tap OK",
                "tap ed_from", "date 2026-02-10", "tap OK");
        // The end field must show today's end-of-day in the app's own date format.
        assertTrue(host.text(), host.text().contains("ed_to: " + ActivityUtils.formatDateDdMmYyyy(ActivityUtils.getEndOfDayMillis())));
        play("tap btn_change", "wait 2");
        // The corrected range keeps a1's row and drops a3's.
        assertTrue(host.text(), rows().contains("Wire transfer 5,000") && !rows().contains("900"));
        play("back");
        history("2026-01-01", "2026-12-31");
        play("tap menu_status_approved");
        // Approved narrows the list to a1.
        assertEquals("  summary: Wire transfer 5,000\n", rows());
        play("tap menu_status_all", "tap menu_search", "type search_text wire", "tap Search", "wait 2");
        // The search keeps the two wire transfers, with a3 below a1 in the default order.
        assertEquals("  summary: Wire transfer 5,000\n  summary: Wire transfer 900\n", rows());
        play("tap menu_sort_oldest");
        // Oldest first reverses those two rows.
        assertEquals("  summary: Wire transfer 900\n  summary: Wire transfer 5,000\n", rows());
    }

    @Test
    public void imageTextTakesAnUnknownImageAndNullText() {
        TextViewWithImages view = new TextViewWithImages(RuntimeEnvironment.getApplication(), null);
        view.setText("Approve [img src=no_such_image/]");
        // An image tag naming no known image stays in the text as typed.
        assertEquals("Approve [img src=no_such_image/]", view.getText().toString());
        view.setText(null);
        // Setting null text yields an empty string rather than an error.
        assertEquals("", view.getText().toString());
    }

    /**
     * Rows are tapped by their summary text; after approve and its confirmation, the six taps
     * enter the PIN. Done is left to the caller.
     */
    private void approve(String... rows) throws Exception {
        play("tap menu_bulk_approval", "wait 2");
        for (String row : rows) play("tap " + row);
        play("tap approve", "tap Yes, approve", "tap 1", "tap 2", "tap 3", "tap 4", "tap 5", "tap 6");
    }

    @Test
    public void bulkApprovesTheSelectedRows() throws Exception {
        home("NORMAL");
        approve("Wire transfer 900", "Login to Net Banking");
        play("tap Done", "wait 2");
        // The unselected row is still listed next to the summary message.
        assertTrue(host.text(), host.text().contains("2 transactions approved") && rows().equals("  summary: Wire transfer 5,000\n"));
        play("tap OK");
        assertEquals(IAmActivity.class, host.screen().getClass());
        // a1 was not selected, so it stays PENDING.
        assertEquals("{\"a1\":\"PENDING\",\"a2\":\"APPROVED\",\"a3\":\"APPROVED\"}", statuses());
    }

    /**
     * Fields follow the server's order: the first entry opens the brace and each later one adds a
     * comma, so with no attempts the result is just "}".
     */
    private String statuses() throws Exception {
        StringBuilder out = new StringBuilder();
        stubs.server.IdentityServer.start(0).state().get("approvalAttempts").fields().forEachRemaining(e ->
                out.append(out.length() == 0 ? "{" : ",").append("\"" + e.getKey() + "\":\"" + e.getValue().get("consumerView").get("approvalStatus").asText() + "\""));
        return out.append("}").toString();
    }

    @Test
    public void bulkSummaryCountsAFailureAndResendsAStaleVersion() throws Exception {
        home("NORMAL");
        // All three rows are selected before the server changes a3 and a2.
        approve("Wire transfer 900", "Login to Net Banking", "Wire transfer 5,000");
        // Meanwhile the enterprise changes a3 (a newer version) and a2 is rejected elsewhere.
        play("server POST /stub/approval-attempts/a3 {\"transactionDetails\":\"Amount corrected\"}",
                "server POST /stub/approval-attempts/a2 {\"approvalStatus\":\"REJECTED\"}", "tap Done", "wait 2");
        // a3's newer version is sent again and approved, while the rejected a2 counts as the one
        // failure.
        assertTrue(host.text(), host.text().contains("2 transactions approved\n1 transaction failed"));
        assertEquals("{\"a1\":\"APPROVED\",\"a2\":\"REJECTED\",\"a3\":\"APPROVED\"}", statuses());
    }
}
