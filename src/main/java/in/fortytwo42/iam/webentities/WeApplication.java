/*
 * Serializable Jackson data holder for an application's id, name and status. Because of NON_NULL,
 * unset fields are omitted from written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeApplication implements Serializable {
    private String applicationId;
    private String applicationName;
    /**
     * The status is a free string; no value is checked or mapped here.
     */
    private String status;

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getStatus() {
        return status;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
