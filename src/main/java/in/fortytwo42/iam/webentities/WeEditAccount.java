/*
 * Bundles the parts of an account edit: the nested WeAccountInfo, a password, a state and the
 * security question answers. NON_NULL drops every part left null, so one instance can carry just a
 * password, just a state or any mix. The setters store the given objects themselves rather than
 * copies.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeEditAccount {
    private WeAccountInfo accountInfo;
    private String password;
    private String state;
    /**
     * Null and empty differ here: a null list is left out of the JSON, while an empty list is
     * written as [].
     */
    private List<WeQuestionAnswer> questionAnswers;

    public WeAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(WeAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<WeQuestionAnswer> getQuestionAnswers() {
        return questionAnswers;
    }

    public void setQuestionAnswers(List<WeQuestionAnswer> questionAnswers) {
        this.questionAnswers = questionAnswers;
    }
}
