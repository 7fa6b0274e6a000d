/*
 * Lazily created singleton DAO for Application entities; deleteAll passes no where clause and so
 * clears every row of the subscribed_application table.
 */
package app.dao;

import in.fortytwo42.iam.models.Application;

public class ApplicationDao extends AbstractDao implements Dao {

  private static ApplicationDao instance;

  private ApplicationDao() {
    super(Application.class);
  }

  public static ApplicationDao getInstance() {
    if (instance == null) {
      instance = new ApplicationDao();
    }
    return instance;
  }

  public void deleteAll() {
    IamDatabaseHelper.getInstance2()
        .getDatabase()
        .delete("subscribed_application", null, null);
  }
}
