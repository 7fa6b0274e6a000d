/*
 * Jackson data holder, extending WeBase, for one attempt: its id and account, status and type
 * strings, the challenges to be answered, a mobile number and two token strings. Because of
 * NON_NULL, unset fields are omitted from written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeAttempt extends WeBase {

    private String attemptId;
    private String accountId;
    private String attemptStatus;
    private String attemptType;
    /**
     * Jackson fills this list in the order the JSON array gives. Each WeChallengeInstance also
     * carries its own priority, and nothing here sorts by it.
     */
    private List<WeChallengeInstance> challengeInstances;
    /**
     * The JSON property is "mobileNumber", while WeConsumerData uses "mobileNo" for its number.
     */
    private String mobileNumber;
    /**
     * token and attemptToken are separate properties with their own JSON names; nothing in this
     * class links or compares them.
     */
    private String token;
    private String attemptToken;


    public String getAccountId() {
        return accountId;
    }

    public String getAttemptId() {
        return attemptId;
    }

    public String getAttemptStatus() {
        return attemptStatus;
    }

    public String getAttemptToken() {
        return attemptToken;
    }

    public String getAttemptType() {
        return attemptType;
    }

    public List<WeChallengeInstance> getChallengeInstances() {
        return challengeInstances;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getToken() {
        return token;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAttemptId(String attemptId) {
        this.attemptId = attemptId;
    }

    public void setAttemptStatus(String attemptStatus) {
        this.attemptStatus = attemptStatus;
    }

    public void setAttemptToken(String attemptToken) {
        this.attemptToken = attemptToken;
    }

    public void setAttemptType(String attemptType) {
        this.attemptType = attemptType;
    }

    public void setChallengeInstances(List<WeChallengeInstance> challengeInstances) {
        this.challengeInstances = challengeInstances;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
