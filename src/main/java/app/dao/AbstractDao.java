/*
 * Base for table-backed DAOs: each subclass passes its entity class, whose instances supply a
 * table name, a ContentValues row and an id. save and saveAll send every entity through upsert,
 * which looks for a row with a matching resource_id and then calls update or insert. Every read
 * and write goes to the database returned by IamDatabaseHelper.getInstance2(). Writes are
 * bracketed by the begin, mark and end hooks in that order, with the end hook in a finally block.
 */
package app.dao;

import android.database.Cursor;
import android.util.Log;

import in.fortytwo42.iam.models.BaseEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDao implements Dao {

  private static final String TAG = "d";

  /**
   * Used reflectively by findAll, so it needs an accessible no-argument constructor.
   */
  private Class entityClass;

  AbstractDao(Class entityClass) {
    this.entityClass = entityClass;
  }

  @Override public void save(BaseEntity entity) {
    beginTransaction();
    try {
      upsert(entity);
      markSuccessful();
    } finally {
      endTransaction();
    }
  }

  /**
   * The shared helper is reset only when it currently holds a database.
   */
  public void release() {
    if (IamDatabaseHelper.getInstance2().getDatabase() != null) {
      IamDatabaseHelper.getInstance2().reset();
    }
  }

  @Override public void saveAll(List<? extends BaseEntity> entities) {
    // Entities are written in batches of this size.
    final int maxParams = 500;
    List<List<BaseEntity>> partitions = new ArrayList<>();
    int listSize = entities.size();
    // For 1200 entities this gives the slices [0,500), [500,1000) and [1000,1200); an empty list
    // gives no slices and writes nothing.
    for (int i = 0; i < listSize; i += maxParams) {
      int lastIndex = Math.min(listSize, i + maxParams);
      partitions.add(new ArrayList<>(entities.subList(i, lastIndex)));
    }
    try {
      for (List<BaseEntity> entityList : partitions) {
        beginTransaction();
        for (BaseEntity entity : entityList) {
          upsert(entity);
        }
        markSuccessful();
      }
    } finally {
      endTransaction();
    }
  }

  public Cursor findAll() {
    try {
      // A throwaway instance is created only to get its table name. If instantiation fails, the
      // error is logged and null is returned, so callers must check for null and close the cursor.
      BaseEntity entity = (BaseEntity) entityClass.newInstance();
      entity.getTableName();
      return IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query(entity.getTableName(), null, null, null, null, null, null);
    } catch (InstantiationException | IllegalAccessException e) {
      Log.e(TAG, "Error " + e);
      return null;
    }
  }

  public void beginTransaction() {

  }

  void endTransaction() {

  }

  void markSuccessful() {
  }

  /**
   * Matches the resource_id column against the entity's id, so an id of 7 binds "7". Any existing
   * row leads to update and no row leads to insert, and the cursor is closed on both paths. With
   * no database, nothing is written.
   */
  public void upsert(BaseEntity entity) {
    String[] whereArgs = new String[] { String.valueOf(entity.getId()) };
    if (IamDatabaseHelper.getInstance2().getDatabase() != null) {
      Cursor cursor = IamDatabaseHelper.getInstance2()
          .getDatabase()
          .query(entity.getTableName(), null, "resource_id=?", whereArgs, null, null, null);
      if (cursor != null && cursor.getCount() > 0) {
        cursor.close();
        update(entity);
      } else {
        insert(entity);
        if (cursor != null) {
          cursor.close();
        }
      }
    }
  }

  public long insert(BaseEntity entity) {
    return IamDatabaseHelper.getInstance2()
        .getDatabase()
        .insert(entity.getTableName(), null, entity.getContentValuesFromEntity());
  }

  public long updateInTransaction(BaseEntity entity) {
    beginTransaction();
    long result = update(entity);
    markSuccessful();
    endTransaction();
    return result;
  }

  public int update(BaseEntity entity) {
    String[] whereArgs = new String[] { String.valueOf(entity.getId()) };
    return IamDatabaseHelper.getInstance2()
        .getDatabase()
        .update(entity.getTableName(), entity.getContentValuesFromEntity(), "resource_id=?",
            whereArgs);
  }
}
