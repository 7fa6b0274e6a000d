/*
 * Jackson data holder, extending WeBase, for an account: its access status, account info,
 * identifiers, security questions, a state string and a secure-mode flag. Because of NON_NULL,
 * fields left null are left out of written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)

public class WeAccount extends WeBase {

    private String accountAccessStatus;
    private WeAccountInfo accountInfo;
    private WeIdentifier identifiers;
    /**
     * The getter returns the stored list itself, so changes made through it show in this object.
     */
    private ArrayList<String> questions;
    private String state;
    /**
     * Boxed so that an absent value stays null and is omitted. The accessors are getSecureMode and
     * setSecureMode, so with default Jackson settings the JSON property is "secureMode", not
     * "isSecureMode".
     */
    private Boolean isSecureMode;

    public String getAccountAccessStatus() {
        return accountAccessStatus;
    }

    public WeAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public WeIdentifier getIdentifiers() {
        return identifiers;
    }

    public ArrayList<String> getQuestions() {
        return questions;
    }

    public Boolean getSecureMode() {
        return isSecureMode;
    }

    public String getState() {
        return state;
    }

    public void setAccountAccessStatus(String accountAccessStatus) {
        this.accountAccessStatus = accountAccessStatus;
    }

    public void setAccountInfo(WeAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setIdentifiers(WeIdentifier identifiers) {
        this.identifiers = identifiers;
    }

    public void setQuestions(ArrayList<String> questions) {
        this.questions = questions;
    }

    public void setSecureMode(Boolean secureMode) {
        isSecureMode = secureMode;
    }

    public void setState(String state) {
        this.state = state;
    }
}
