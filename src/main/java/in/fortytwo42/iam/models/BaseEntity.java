package in.fortytwo42.iam.models;

import android.content.ContentValues;

/**
 * A row of one of the app's tables, keyed by its resource id (the resource_id column).
 */
public abstract class BaseEntity {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public abstract String getTableName();

    public abstract ContentValues getContentValuesFromEntity();
}
