/*
 * Exercises ApprovalAttemptDao and UserRepository on a database that IamDatabaseHelper opens
 * before each test. Attempts are written with saveAll and save and read back as the resource_id
 * values of the returned cursors. User values are written twice under one key to check that the
 * second replaces the first.
 */
package app.dao;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApprovalAttemptDaoTest {

    @Before
    public void openDatabase() {
        IamDatabaseHelper.initialize2(RuntimeEnvironment.getApplication());
        IamDatabaseHelper.getInstance2().openDatabaseConnection2("key");
    }

    /**
     * Every attempt starts as PENDING; only the id, type, enterprise, validity and creation time
     * vary between them.
     */
    private static ApprovalAttempt attempt(String id, String type, String enterprise, long validity, long created) {
        ApprovalAttempt attempt = new ApprovalAttempt();
        attempt.setId(id);
        attempt.setApprovalStatus("PENDING");
        attempt.setApprovalAttemptType(type);
        attempt.setEnterpriseName(enterprise);
        attempt.setValidtill(validity);
        attempt.setDateTimeCreated(created);
        return attempt;
    }

    /**
     * Collects resource_id, the column the attempt id comes back under, in cursor order, then
     * closes the cursor so no query leaves one open.
     */
    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("resource_id")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void pendingListIsUpsertedFilteredAndSorted() {
        ApprovalAttemptDao dao = ApprovalAttemptDao.getInstance();
        dao.saveAll(List.of(attempt("a", "NORMAL", "Acme", 300, 1), attempt("b", "NORMAL", "Beta", 100, 2),
                attempt("c", "SIGN", "Acme", 200, 3), attempt("d", "AUTHENTICATION", "Acme", 50, 4)));
        // Saving a again with the same id but as APPROVED replaces the stored row rather than
        // adding one, since a then appears in no pending list.
        ApprovalAttempt acted = attempt("a", "NORMAL", "Acme", 300, 1);
        acted.setApprovalStatus("APPROVED");
        dao.save(acted);

        // Only b and c remain, because a is approved and the AUTHENTICATION type keeps d out. The
        // first argument sets their order: 500 gives b before c, and 0 gives c before b.
        assertEquals(List.of("b", "c"), ids(dao.getPendingAttempts(500, null)));
        assertEquals(List.of("c", "b"), ids(dao.getPendingAttempts(0, null)));
        // The enterprise name narrows the list to c, its only pending attempt that is not an
        // authentication.
        assertEquals(List.of("c"), ids(dao.getPendingAttempts(500, "Acme")));
        // Authentication attempts have their own query, which returns only d.
        assertEquals(List.of("d"), ids(dao.getPendingAuthAttempts()));
    }

    @Test
    public void userValuesAreReadBackAndReplaced() {
        for (String value : new String[] { "10", "20" }) {
            User user = new User();
            user.setKey("offset");
            user.setValue(value);
            UserRepository.getInstance().save(user);
        }
        // Two saves under one key leave the later value, so save replaces by key.
        assertEquals("20", UserRepository.getInstance().getValue("offset"));
    }
}
