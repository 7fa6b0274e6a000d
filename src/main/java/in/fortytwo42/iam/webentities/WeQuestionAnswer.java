/*
 * Holds one security question, its answer and three flags: answerEmpty, questionEmpty and
 * toggleButtonEnabled. NON_NULL omits whatever is unset.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeQuestionAnswer {
    private String question;
    private String answer;
    /**
     * Boolean rather than boolean: a primitive would always be written, as false by default, while
     * these stay out of the JSON until set. Callers that unbox a getter's result must handle null.
     */
    private Boolean answerEmpty;
    private Boolean questionEmpty;
    private Boolean toggleButtonEnabled;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public Boolean getAnswerEmpty() {
        return answerEmpty;
    }

    public void setAnswerEmpty(Boolean answerEmpty) {
        this.answerEmpty = answerEmpty;
    }

    public Boolean getQuestionEmpty() {
        return questionEmpty;
    }

    public void setQuestionEmpty(Boolean questionEmpty) {
        this.questionEmpty = questionEmpty;
    }

    public Boolean getToggleButtonEnabled() {
        return toggleButtonEnabled;
    }

    public void setToggleButtonEnabled(Boolean toggleButtonEnabled) {
        this.toggleButtonEnabled = toggleButtonEnabled;
    }
}
