/*
 * Serializable wrapper for an approval attempt: an id, a version and a consumerView that holds the
 * attempt's details as WeApprovalAttemptData.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeApprovalAttempt implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private WeApprovalAttemptData consumerView;

    private String id;

    private Long version;

    public WeApprovalAttemptData getConsumerView() {
        return consumerView;
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public void setConsumerView(WeApprovalAttemptData consumerView) {
        this.consumerView = consumerView;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
