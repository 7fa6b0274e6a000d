/*
 * Carries an enterprise's id and name with its list of WeApplication. Null fields stay out of
 * written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeEnterprise {
    private String enterpriseId;
    private String enterpriseName;
    /**
     * The setter keeps the list it is given, so a caller's later changes to that list show through
     * getApplications.
     */
    private List<WeApplication> applications;

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    public List<WeApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<WeApplication> applications) {
        this.applications = applications;
    }
}
