/*
 * Pairs a password with an account object id. Either one stays out of the JSON while null, and the
 * password is written exactly as it was set.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WePassword {
    private String password;
    private String accountObjectId;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccountObjectId() {
        return accountObjectId;
    }

    public void setAccountObjectId(String accountObjectId) {
        this.accountObjectId = accountObjectId;
    }
}
