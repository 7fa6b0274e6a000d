/*
 * One key and value row of the user table, where the key doubles as the entity id.
 */
package in.fortytwo42.iam.models;

import android.content.ContentValues;

import androidx.annotation.Keep;

@Keep
public final class User extends BaseEntity {

    private String key;
    private String value;

    public User() {
    }

    /**
     * The getters are private, so the key and value are only read out through
     * getContentValuesFromEntity.
     */
    private String getKey() {
        return key;
    }

    private String getValue() {
        return value;
    }

    @Override
    public ContentValues getContentValuesFromEntity() {
        ContentValues cv = new ContentValues();
        // Null fields are left out, so a partly filled User only touches the columns it has.
        if (getKey() != null) {
            cv.put("key", getKey());
        }
        if (getId() != null) {
            cv.put("resource_id", getId());
        }
        if (getValue() != null) {
            cv.put("value", getValue());
        }
        return cv;
    }

    @Override
    public String getTableName() {
        return "user";
    }

    public void setKey(String key) {
        this.key = key;
        // Copying the key into id makes resource_id equal to key, for example setKey("name")
        // stores both as "name".
        id = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
