/*
 * Holds the email, pan and aadhar strings of an account and is nested in WeEditAccount. Jackson
 * reads and writes the fields through the getters and setters. Because of NON_NULL, a field left
 * null is left out of the JSON, so only the fields that were set are sent.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeAccountInfo {
    private String email;
    private String pan;
    private String aadhar;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAadhar() {
        return aadhar;
    }

    public void setAadhar(String aadhar) {
        this.aadhar = aadhar;
    }
}
