/*
 * Turns one approval attempt into a single comma-joined line of transaction id, summary, details,
 * consumer id, application id and status. The attempt can come from a database cursor row, a local
 * model or a web entity's consumer view. Fields are joined as they are, with no quoting or
 * escaping, so a comma inside a field adds extra columns. A null field shows up as the text
 * "null", as Java string concatenation writes it.
 */
package in.fortytwo42.iam.utils;

import android.database.Cursor;

import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;

public abstract class ApprovalAttemptCsv {
  /**
   * Builds the csv for a single approval attempt.
   *
   * @return the formatted csv string
   */
  public static String csvFromCursor(final Cursor cursor, final String status) {
    // A null or closed cursor gives null instead of a line. Otherwise the cursor must already sit
    // on the row to read.
    if (cursor == null || cursor.isClosed()) {
      return null;
    }
    // Each column is found by name through getColumnIndex, so the column order in the query does
    // not change the output.
    return (cursor.getString(cursor.getColumnIndex("transaction_id"))) + "," +
            (cursor.getString(cursor.getColumnIndex("transaction_summary"))) + "," +
            (cursor.getString(cursor.getColumnIndex("transaction_details"))) + "," +
            (cursor.getString(cursor.getColumnIndex("consumer_id"))) + "," +
            (cursor.getString(cursor.getColumnIndex("application_id"))) + "," +
            status
            ;
  }

  /**
   * Here the status comes from the attempt itself rather than from a parameter.
   */
  public static String csvFromAttempt(final ApprovalAttempt attempt) {
    return (attempt.getTransactionId()) + "," +
            (attempt.getTransactionSummary()) + "," +
            (attempt.getTransactionDetails()) + "," +
            (attempt.getConsumerId()) + "," +
            (attempt.getApplicationId()) + "," +
            attempt.getApprovalStatus()
            ;
  }

  /**
   * Every field except the status is read through getConsumerView(), so that view and its consumer
   * must both be non-null.
   */
  public static String csvFromWeAttempt(final WeApprovalAttempt weAttempt, final String status) {
    return (weAttempt.getConsumerView().getTransactionId()) + "," +
            (weAttempt.getConsumerView().getTransactionSummary()) + "," +
            (weAttempt.getConsumerView().getTransactionDetails()) + "," +
            (weAttempt.getConsumerView().getConsumer().getId()) + "," +
            (weAttempt.getConsumerView().getApplicationId()) + "," +
            status
            ;
  }
}
