/*
 * Process-wide SQLCipher helper. initialize2 creates the single instance on the application
 * context, openDatabaseConnection2 opens the writable database with a key and keeps it, and
 * getDatabase hands that connection out. reset and close both clear the kept connection, and close
 * also closes the underlying database. onCreate builds the three tables on first open; schema
 * version 1 has no upgrade steps.
 */
package app.dao;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The app's encrypted database "IAM.sqlite": the approval attempts, the subscribed applications and
 * the user's key/value pairs. It is created by initialize2 and opened with its key by
 * openDatabaseConnection2; until then getDatabase() is null and the DAOs skip their work.
 */
public final class IamDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Set once by initialize2; getInstance2 returns null before that.
     */
    private static IamDatabaseHelper instance;
    private SQLiteDatabase database;

    private IamDatabaseHelper(Context context) {
        super(context, "IAM.sqlite", null, 1);
    }

    public static synchronized void initialize2(Context context) {
        if (instance == null) {
            // The application context is kept instead of the caller's, so an activity passed in is
            // not held for the life of the process.
            instance = new IamDatabaseHelper(context.getApplicationContext());
        }
    }

    public static IamDatabaseHelper getInstance2() {
        return instance;
    }

    /**
     * If getWritableDatabase throws, the assignment never happens and database keeps its previous
     * value.
     */
    public synchronized void openDatabaseConnection2(String key) {
        database = getWritableDatabase(key);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /** Forgets the open connection; the next use must open it again with the key. */
    public synchronized void reset() {
        // Only the reference is dropped; unlike close(), the helper's own connection is not
        // closed.
        database = null;
    }

    @Override
    public synchronized void close() {
        super.close();
        database = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // resource_id is UNIQUE, so there is one row per server resource; the other columns have
        // no declared type, which SQLite accepts.
        db.execSQL("CREATE TABLE approve_attempt (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_id UNIQUE,"
                + " approval_timeout, approval_status, transaction_id, transaction_details, transaction_summary,"
                + " validity, created_on, dateTimeModified, enterprise_logo, ack_status, authenticated, version,"
                + " application_id, consumer_id, application_name, approval_attempt_type, sign_transaction_id,"
                + " enterprise_id, enterprise_name)");
        db.execSQL("CREATE TABLE subscribed_application (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " resource_id UNIQUE, application_name)");
        // key is UNIQUE, so each key has at most one row, which is why a lookup by key yields a
        // single value.
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_id, key UNIQUE, value)");
    }

    /**
     * Empty: with the version fixed at 1 it is never called, and raising the version without
     * adding steps here would leave the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
