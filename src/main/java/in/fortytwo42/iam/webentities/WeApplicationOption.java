/*
 * Package-private Jackson data holder that pairs an application name with a consumer id, a role
 * and a token validity, all kept as strings. Only types in this package can name it.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
class WeApplicationOption {
    private String applicationName;
    private String consumerId;
    private String role;
    /**
     * The token validity is stored as text; no unit or format is applied here.
     */
    private String tokenValidity;

    public String getApplicationName() {
        return applicationName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public String getRole() {
        return role;
    }

    public String getTokenValidity() {
        return tokenValidity;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTokenValidity(String tokenValidity) {
        this.tokenValidity = tokenValidity;
    }
}
