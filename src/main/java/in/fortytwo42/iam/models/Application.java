/*
 * Holds a subscribed application's id, name, logo bytes and a selection flag. Jackson fills it and
 * ignores unknown JSON fields, and @Keep protects it from code shrinking.
 * getContentValuesFromEntity maps it to a row of the subscribed_application table.
 */
package in.fortytwo42.iam.models;

import android.content.ContentValues;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Application extends BaseEntity {

    private String applicationId;
    private String applicationName;
    private byte[] applicationLogo;
    /**
     * Not written by getContentValuesFromEntity, so the selection is lost when the entity is saved
     * and reloaded.
     */
    private boolean isSelected;

    public Application() {
    }

    public String getApplicationId() {
        return applicationId;
    }

    public byte[] getApplicationLogo() {
        return applicationLogo;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public ContentValues getContentValuesFromEntity() {
        ContentValues cv = new ContentValues();
        // Only resource_id and the name are stored; applicationId, the logo and the selection flag
        // are not part of the row.
        cv.put("resource_id", getId());
        if (getApplicationName() != null) {
            // Skipped when null, so an update leaves the stored name unchanged.
            cv.put("application_name", getApplicationName());
        }
        return cv;
    }

    @Override
    public String getTableName() {
        return "subscribed_application";
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationLogo(byte[] applicationLogo) {
        this.applicationLogo = applicationLogo;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
