/*
 * Reads and updates rows of the approve_attempt table through a lazily created singleton;
 * resetInstance drops the cached instance so the next getInstance builds a new one. Each query
 * builds a parenthesised where clause with ? placeholders and a matching argument array, then asks
 * the shared database from IamDatabaseHelper.getInstance2() for a Cursor. Every method catches any
 * Exception, logs it under TAG and returns null, or 0 for updateEnterprise, so callers must check
 * for null and close returned cursors. Status and type values such as PENDING or AUTHENTICATION
 * are compared as literal strings.
 */
package app.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import in.fortytwo42.iam.models.ApprovalAttempt;

import java.util.Arrays;

public final class ApprovalAttemptDao extends AbstractDao implements ApprovalAttemptQuery {

  private static final String TAG = "b";

  private static ApprovalAttemptDao instance;

  private ApprovalAttemptDao() {
    super(ApprovalAttempt.class);
  }

  public static ApprovalAttemptDao getInstance() {
    if (instance == null) {
      instance = new ApprovalAttemptDao();
    }
    return instance;
  }

  public void resetInstance() {
    instance = null;
  }

  /**
   * Projects only resource_id from rows whose approval_status is PENDING, of any attempt type, in
   * no set order.
   */
  public Cursor getPendingResourceIds() {
    Cursor cursor = null;

    try {
      String whereClause = " ( " + "approval_status" + "=?" + " ) ";

      String[] whereArgs = {
          "PENDING"
      };

      String[] projection = {
          "resource_id"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", projection, whereClause, whereArgs, null, null,
              null);
    } catch (Exception ex) {
      Log.e(TAG, "getPendingApprovalAttempts: " + ex);
    }

    return cursor;
  }

  /**
   * Returns all columns of attempts of any type that are still PENDING and whose ack_status is
   * CREATED; the two arguments bind in the order the placeholders appear.
   */
  public Cursor getAttemptsByAcknowledgementStatus() {
    Cursor cursor;
    try {
      String whereClause = " ( "
          + "ack_status"
          + "=?"
          + " and "
          + "approval_status"
          + "=?"
          + " ) ";

      String[] whereArgs = {
          "CREATED", "PENDING"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", null, whereClause, whereArgs, null, null, null);
    } catch (Exception ex) {
      Log.e(TAG, "getApprovalAttemptsByAcknowledgementStatus: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * Same filter as getAttemptsByAcknowledgementStatus, narrowed to the AUTHENTICATION type by a
   * third placeholder and a third argument.
   */
  public Cursor getAuthAttemptsByAcknowledgementStatus() {
    Cursor cursor;
    try {
      String whereClause = " ( "
          + "ack_status"
          + "=?"
          + " and "
          + "approval_status"
          + "=?"
          + " and "
          + "approval_attempt_type"
          + "=?"
          + " ) ";

      String[] whereArgs = {
          "CREATED", "PENDING", "AUTHENTICATION"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", null, whereClause, whereArgs, null, null, null);
    } catch (Exception ex) {
      Log.e(TAG, "getAuthApprovalAttemptsByAcknowledgementStatus: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * Sets enterprise_name and enterprise_id on every attempt with the given application_id and
   * returns how many rows changed, so 0 means no match or a logged failure.
   */
  public int updateEnterprise(String applicationId, String enterpriseName,
      String enterpriseId) {
    try {
      ContentValues contentValue = new ContentValues();
      contentValue.put("enterprise_name", enterpriseName);
      contentValue.put("enterprise_id", enterpriseId);
      String selection = "application_id" + "=?";
      String[] selectionArgs = { applicationId };
      return IamDatabaseHelper.getInstance2()
          .getDatabase()
          .update("approve_attempt", contentValue, selection, selectionArgs);
    } catch (Exception ex) {
      Log.e(TAG, "updateEnterprise: " + ex);
      return 0;
    }
  }

  /**
   * Grouping by application_id gives one row per application among attempts with no
   * enterprise_name, which fits updateEnterprise because it updates all rows of an application at
   * once. Groups are ordered by created_on, newest first.
   */
  public Cursor getAttemptsWithNullEnterprise() {
    Cursor cursor;

    try {
      String[] projection = { "application_id", "_id" };

      String selection = "enterprise_name" + " IS NULL ";

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", projection, selection, null,
              "application_id", null, "created_on" + " DESC");
    } catch (Exception ex) {
      Log.e(TAG, "getApprovalAttemptsWithEnterpriseNull: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * Returns pending attempts of every type except AUTHENTICATION. companyName is matched
   * against enterprise_name, and null means all enterprises.
   */
  @Override public Cursor getPendingAttempts(int sort, String companyName) {
    Cursor cursor;

    try {
      String selection =
          "approval_status" + "=?" + " and " + "approval_attempt_type" + "!= ? ";

      String[] whereArgs;
      // The enterprise placeholder and companyName are appended together, giving three arguments
      // against three placeholders; otherwise two arguments stay paired with two placeholders.
      if (companyName != null) {
        selection = selection + " and " + "enterprise_name" + "= ?";
        whereArgs = new String[] {
            "PENDING", "AUTHENTICATION", companyName
        };
      } else {
        whereArgs = new String[] {
            "PENDING", "AUTHENTICATION"
        };
      }

      String orderBy;

      // 500 orders by validity, anything else by creation time.
      if (sort == 500) {
        orderBy = "validity" + " ASC";
      } else {
        orderBy = "created_on" + " DESC";
      }

      String whereClause = " ( " + selection + " ) ";

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", null, whereClause, whereArgs, null, null,
              orderBy);
    } catch (Exception ex) {
      Log.e(TAG, "getPendingApprovalAttempts: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * Grouping by enterprise_name returns one row per distinct name, and rows with no name form a
   * group of their own; groups are listed by _id descending.
   */
  public Cursor getApplicationNames() {
    Cursor cursor;

    try {
      String[] projection = {
          "enterprise_name", "_id", "enterprise_logo"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", projection, null, null,
              "enterprise_name", null, "_id" + " DESC");
    } catch (Exception ex) {
      Log.e(TAG, "getApplicationNames: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * Projects resource_id of pending AUTHENTICATION attempts, newest created_on first; unlike
   * getPendingResourceIds, it is ordered and limited to one type.
   */
  @Override public Cursor getPendingAuthResourceIds() {
    Cursor cursor;
    try {
      final String selection =
          "approval_attempt_type" + "=?" + " and " + "approval_status" + "=?";
      final String[] whereArgs = {
          "AUTHENTICATION", "PENDING"
      };
      final String whereClause = " ( " + selection + " ) ";

      final String[] projection = { "resource_id" };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", projection, whereClause, whereArgs, null, null,
              "created_on" + " DESC");
    } catch (Exception ex) {
      Log.e(TAG, "getPendingAuthApprovalAttemptsCount: " + ex);
      cursor = null;
    }

    return cursor;
  }

  @Override public Cursor getNonPendingAttempts(long startOfDay, long endOfDay, String sortOrder,
      String statusGroup, String filterString, String companyName) {
    Cursor cursor;
    try {
      String statusFilterSelection = "approval_status" + " =? ";
      String[] statusFilterArgs;

      // Each case fills as many status values as its selection has placeholders, with companyName
      // last when present. A null statusGroup makes the switch throw NullPointerException, which
      // the catch turns into a null result.
      switch (statusGroup) {
        case "APPROVED":
          statusFilterArgs =
              (companyName != null) ? new String[] {
                  "APPROVED", companyName
              }
                  : new String[] { "APPROVED" };
          break;
        case "REJECTED":
          statusFilterArgs =
              (companyName != null) ? new String[] {
                  "REJECTED", companyName
              }
                  : new String[] { "REJECTED" };
          break;
        case "TIMEOUT":
          statusFilterSelection =
              (statusFilterSelection + " or " + "approval_status" + "=?");
          statusFilterArgs =
              (companyName != null) ? new String[] {
                  "TIMEOUT", "FORCED_TIMEOUT", companyName
              }
                  : new String[] { "TIMEOUT", "FORCED_TIMEOUT" };
          break;
        // Any other group matches all four finished states.
        default:
          statusFilterSelection = statusFilterSelection
              + " OR "
              + "approval_status"
              + " =? OR "
              + "approval_status"
              + " =? OR "
              + "approval_status"
              + " =?";

          statusFilterArgs =
              (companyName != null) ? new String[] {
                  "APPROVED", "REJECTED",
                  "TIMEOUT", "FORCED_TIMEOUT", companyName
              }
                  : new String[] {
                      "APPROVED", "REJECTED",
                      "TIMEOUT", "FORCED_TIMEOUT"
                  };
      }

      // The parentheses matter because SQL binds AND tighter than OR: without them the enterprise
      // test would apply only to the last status alternative.
      final String selection =
          companyName != null ? "( "
              + statusFilterSelection
              + " ) and enterprise_name=?"
              : statusFilterSelection;

      final String[] projection = {
          "_id", "approval_status",
          "ack_status",
          "dateTimeModified", "transaction_summary",
          "transaction_details", "enterprise_logo",
          "approval_attempt_type"
      };

      // sortOrder is appended after the column name rather than bound, so it supplies the
      // direction text, for example ASC or DESC.
      final String orderBy = "dateTimeModified" + " " + sortOrder;

      // The search text is bound as the last two arguments.
      final String likeArg = "%" + filterString + "%";
      // For TIMEOUT with a company, the status arguments are TIMEOUT, FORCED_TIMEOUT and the
      // company, so queryArgs has five entries and indexes 3 and 4 hold the pattern. An empty
      // filterString gives %%, which matches any non-null summary or details.
      final String[] queryArgs = Arrays.copyOf(statusFilterArgs, statusFilterArgs.length + 2);
      queryArgs[statusFilterArgs.length] = likeArg;
      queryArgs[statusFilterArgs.length + 1] = likeArg;

      // The day bounds are written in as numbers and are inclusive at both ends. The whole status
      // selection is wrapped so that the date and text tests apply to every status alternative.
      final String whereClause = " ( "
          + selection
          + " ) "
          + " and "
          + "dateTimeModified"
          + " >= "
          + startOfDay
          + " and "
          + "dateTimeModified"
          + " <= "
          + endOfDay
          + " and "
          + "("
          + "transaction_summary"
          + " LIKE ? or "
          + "transaction_details"
          + " LIKE ?)";
      Log.e(TAG, "getNonPendingApprovalAttempts: query");

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", projection, whereClause, queryArgs, null,
              null, orderBy);
    } catch (Exception ex) {
      Log.e(TAG, "getNonPendingApprovalAttempts: " + ex);
      cursor = null;
    }

    return cursor;
  }

  /**
   * The inner parentheses keep the three type alternatives under the PENDING test, so the four
   * arguments map to status, then NORMAL, REGULATORY and SIGN.
   */
  @Override public Cursor getPendingNormalAttempts() {
    Cursor cursor = null;
    try {
      String selection = "approval_status"
          + "=?"
          + " and ("
          + "approval_attempt_type"
          + "=?"
          + " or "
          + "approval_attempt_type"
          + "=?"
          + " or "
          + "approval_attempt_type"
          + "=? "
          + ")";

      String whereClause = " ( " + selection + " ) ";

      String[] whereArgs = {
          "PENDING", "NORMAL",
          "REGULATORY", "SIGN"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", null, whereClause, whereArgs, null, null,
              "created_on" + " DESC");
    } catch (Exception ex) {
      Log.e(TAG, "getPendingNormalApprovalAttempts: " + ex);
    }

    return cursor;
  }

  /**
   * Same filter and order as getPendingAuthResourceIds, but returns every column.
   */
  @Override public Cursor getPendingAuthAttempts() {
    Cursor cursor = null;
    try {
      String selectionClause =
          "approval_attempt_type" + "=?" + " and " + "approval_status" + "=?";

      String whereClause = " ( " + selectionClause + " ) ";

      String[] whereArgs = {
          "AUTHENTICATION", "PENDING"
      };

      cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query("approve_attempt", null, whereClause, whereArgs, null, null,
              "created_on" + " DESC");
    } catch (Exception ex) {
      Log.e(TAG, "getPendingAuthApprovalAttempts: " + ex);
    }

    return cursor;
  }
}
