/*
 * Jackson data holder for one challenge in an attempt: its type, priority, result, timestamp,
 * remaining tries and a list of WeData entries.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeChallengeInstance {

    /**
     * Boxed Integer, so a missing count stays null and is omitted, which is distinct from 0
     * attempts left.
     */
    private Integer attemptsLeft;
    private List<WeData> data;
    /**
     * Primitive int: a missing priority reads as 0, and 0 is still written because NON_NULL drops
     * only nulls.
     */
    private int priority;
    private String result;
    /**
     * Kept as a string, unlike the long times in WeApprovalAttemptData; the JSON property is
     * "timeStamp", with a capital S.
     */
    private String timeStamp;
    private String type;

    public Integer getAttemptsLeft() {
        return attemptsLeft;
    }

    public List<WeData> getData() {
        return data;
    }

    public int getPriority() {
        return priority;
    }

    public String getResult() {
        return result;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getType() {
        return type;
    }

    public void setAttemptsLeft(Integer attemptsLeft) {
        this.attemptsLeft = attemptsLeft;
    }

    public void setData(List<WeData> data) {
        this.data = data;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}
