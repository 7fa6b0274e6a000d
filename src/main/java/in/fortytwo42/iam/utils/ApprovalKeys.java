/*
 * Builds one string key for an approval attempt from either a database row or a web entity, so the
 * two sources can be compared. The application id, user id, transaction id and summary are joined
 * by commas, followed by a pipe and the details, e.g. "a1,u1,t9,Pay|info".
 */
package in.fortytwo42.iam.utils;

import android.database.Cursor;

import in.fortytwo42.iam.webentities.WeApprovalAttempt;

public abstract class ApprovalKeys {
    public static String buildKeyFromCursor(Cursor cursor) {
        // A null or closed cursor gives null, and an open cursor must already be positioned on a
        // row.
        if (cursor == null || cursor.isClosed()) return null;
        return cursor.getString(cursor.getColumnIndex("application_id")) + "," +
                ActivityUtils.getUserId() + "," +
                cursor.getString(cursor.getColumnIndex("transaction_id")) + "," +
                cursor.getString(cursor.getColumnIndex("transaction_summary")) + "|" +
                cursor.getString(cursor.getColumnIndex("transaction_details"));
    }

    public static String buildKeyFromAttempt(WeApprovalAttempt attempt) {
        // A null attempt gives null, and a non-null attempt must have a non-null consumer view.
        return attempt != null ? attempt.getConsumerView().getApplicationId() + "," + ActivityUtils.getUserId() + "," +
                attempt.getConsumerView().getTransactionId() + "," +
                attempt.getConsumerView().getTransactionSummary() + "|" +
                attempt.getConsumerView().getTransactionDetails() : null;
    }
}
