/*
 * Groups a list of WeData question and answer entries under a type string; both are null until
 * set.
 */
package in.fortytwo42.iam.models;

import in.fortytwo42.iam.webentities.WeData;

import java.util.List;

public class FAQModel {

    /**
     * Returned and stored as the same list reference, with no copy.
     */
    private List<WeData> questionAnswers;
    private String type;

    public List<WeData> getQuestionAnswers() {
        return questionAnswers;
    }

    public String getType() {
        return type;
    }

    public void setQuestionAnswers(List<WeData> questionAnswers) {
        this.questionAnswers = questionAnswers;
    }

    public void setType(String type) {
        this.type = type;
    }
}
