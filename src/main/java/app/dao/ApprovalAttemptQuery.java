/*
 * Query contract for approval attempts: it adds cursor-returning pending and history lookups to
 * Dao's save operations, and ApprovalAttemptDao implements it.
 */
package app.dao;

import android.database.Cursor;

public interface ApprovalAttemptQuery extends Dao {
  Cursor getPendingAuthResourceIds();

  Cursor getPendingAttempts(int sort, String companyName);

  Cursor getPendingNormalAttempts();

  Cursor getNonPendingAttempts(long startOfDay, long endOfDay, String sortOrder,
      String statusGroup, String filterString, String companyName);

  Cursor getPendingAuthAttempts();
}
