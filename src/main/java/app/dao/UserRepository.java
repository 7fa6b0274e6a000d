/*
 * Singleton DAO over the user table that reads one value by key. It returns null when no helper or
 * open database exists, or when the key has no row. reset drops the singleton, so the next
 * getInstance builds a new one.
 */
package app.dao;

import android.database.Cursor;

import in.fortytwo42.iam.models.User;

/**
 * The user table's key/value pairs (consumer id, paging positions, sync times ...).
 */
public final class UserRepository extends AbstractDao implements ValueReader {

  private static UserRepository instance;

  private UserRepository() {
    super(User.class);
  }

  public static UserRepository getInstance() {
    if (instance == null) {
      instance = new UserRepository();
    }
    return instance;
  }

  /**
   * Returns null when the key is not stored or no database is open.
   */
  @Override public String getValue(String key) {
    if (IamDatabaseHelper.getInstance2() == null || IamDatabaseHelper.getInstance2().getDatabase() == null) {
      return null;
    }
    // try-with-resources closes the cursor even if the read throws; because key is UNIQUE, the
    // first row is the only one.
    try (Cursor cursor = IamDatabaseHelper.getInstance2()
        .getDatabase()
        .query("user", new String[] { "value" }, "key=?", new String[] { key }, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  /**
   * The next getInstance builds a new object, as ApprovalAttemptDao.resetInstance does.
   */
  public void reset() {
    instance = null;
  }
}
