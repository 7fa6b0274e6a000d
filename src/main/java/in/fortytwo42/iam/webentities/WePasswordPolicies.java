/*
 * Wraps a list of WePasswordPolicy. Jackson takes the JSON key passwordPolicyValidationRules from
 * the getter and setter names, so renaming them renames the key.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WePasswordPolicies {
    private List<WePasswordPolicy> passwordPolicyValidationRules;

    public List<WePasswordPolicy> getPasswordPolicyValidationRules() {
        return passwordPolicyValidationRules;
    }

    public void setPasswordPolicyValidationRules(List<WePasswordPolicy> passwordPolicyValidationRules) {
        this.passwordPolicyValidationRules = passwordPolicyValidationRules;
    }
}
