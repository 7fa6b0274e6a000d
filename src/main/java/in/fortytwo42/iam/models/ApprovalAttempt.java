/*
 * Carries one approval attempt, with its status, transaction texts, enterprise, application and
 * timing values. Jackson deserializes it and ignores unknown fields, and it is Serializable with a
 * fixed serialVersionUID. getContentValuesFromEntity turns it into a row of the approve_attempt
 * table, writing only the fields that are set.
 */
package in.fortytwo42.iam.models;

import android.content.ContentValues;

import androidx.annotation.Keep;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@Keep
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ApprovalAttempt extends BaseEntity implements Serializable {
    /**
     * Fixed at 1L, so serialized forms stay readable across field changes that Java serialization
     * tolerates.
     */
    private static final long serialVersionUID = 1L;

    private long approvalTimeout;
    private String approvalStatus;
    private String transactionId;
    private String transactionDetails;
    private String transactionSummary;
    /**
     * Stored under the column validity.
     */
    private long validtill;
    private long dateTimeCreated;
    /**
     * Stored under a camelCase column, dateTimeModified, unlike the snake_case names of the other
     * columns.
     */
    private long dateTimeModified;
    private String enterpriseId;
    private String enterpriseName;
    /**
     * Stored under the column enterprise_logo.
     */
    private String logo;
    private String acknowledgementStatus;
    /**
     * A Boolean, so null can mean unknown; null is left out of the row, while true and false
     * become 1 and 0.
     */
    private Boolean authenticated;
    private long version;
    private String applicationId;
    private String consumerId;
    private String applicationName;
    /**
     * Not written to the row by getContentValuesFromEntity.
     */
    private String approvalActionMessage;
    private String approvalAttemptType;
    private String signTransactionId;

    public ApprovalAttempt() {
    }

    public String getAcknowledgementStatus() {
        return acknowledgementStatus;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApprovalActionMessage() {
        return approvalActionMessage;
    }

    public String getApprovalAttemptType() {
        return approvalAttemptType;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    public long getApprovalTimeout() {
        return approvalTimeout;
    }

    public Boolean getAuthenticated() {
        return authenticated;
    }

    public String getConsumerId() {
        return consumerId;
    }

    @Override
    public ContentValues getContentValuesFromEntity() {
        // Absent keys leave their columns unchanged when the values are used in an update, so only
        // the fields set on this object overwrite stored data.
        ContentValues cv = new ContentValues();
        // Always put, even when the id is null, unlike every other column here.
        cv.put("resource_id", getId());
        // For the long fields, 0 means unset, so a real value of 0 can never be stored through
        // this method.
        if (getApprovalTimeout() != 0) {
            cv.put("approval_timeout", getApprovalTimeout());
        }
        if (getApprovalStatus() != null) {
            cv.put("approval_status", getApprovalStatus());
        }
        if (getTransactionId() != null) {
            cv.put("transaction_id", getTransactionId());
        }
        if (getTransactionDetails() != null) {
            cv.put("transaction_details", getTransactionDetails());
        }
        if (getTransactionSummary() != null) {
            cv.put("transaction_summary", getTransactionSummary());
        }
        // Reads the field directly rather than the getter, but the test is the same.
        if (validtill != 0) {
            cv.put("validity", getValidtill());
        }
        if (getDateTimeCreated() != 0) {
            cv.put("created_on", getDateTimeCreated());
        }
        if (getDateTimeModified() != 0) {
            cv.put("dateTimeModified", getDateTimeModified());
        }
        if (getLogo() != null) {
            cv.put("enterprise_logo", getLogo());
        }
        if (getAcknowledgementStatus() != null) {
            cv.put("ack_status", getAcknowledgementStatus());
        }
        // For example, Boolean.TRUE writes authenticated = 1, FALSE writes 0, and null writes
        // nothing.
        if (getAuthenticated() != null) {
            if (authenticated) {
                cv.put("authenticated", 1);
            } else {
                cv.put("authenticated", 0);
            }
        }
        if (getVersion() != 0) {
            cv.put("version", getVersion());
        }
        if (getApplicationId() != null) {
            cv.put("application_id", getApplicationId());
        }
        if (getConsumerId() != null) {
            cv.put("consumer_id", getConsumerId());
        }
        if (getApplicationName() != null) {
            cv.put("application_name", getApplicationName());
        }
        if (getApprovalAttemptType() != null) {
            cv.put("approval_attempt_type", getApprovalAttemptType());
        }
        if (getSignTransactionId() != null) {
            cv.put("sign_transaction_id", getSignTransactionId());
        }
        if (getEnterpriseId() != null) {
            cv.put("enterprise_id", getEnterpriseId());
        }
        if (getEnterpriseName() != null) {
            cv.put("enterprise_name", getEnterpriseName());
        }
        return cv;
    }

    public long getDateTimeCreated() {
        return dateTimeCreated;
    }

    public long getDateTimeModified() {
        return dateTimeModified;
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    /**
     * Overridden only to return the inherited id field unchanged.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getSignTransactionId() {
        return signTransactionId;
    }

    @Override
    public String getTableName() {
        return "approve_attempt";
    }

    public String getTransactionDetails() {
        return transactionDetails;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionSummary() {
        return transactionSummary;
    }

    public long getValidtill() {
        return validtill;
    }

    public long getVersion() {
        return version;
    }

    public void setAcknowledgementStatus(String acknowledgementStatus) {
        this.acknowledgementStatus = acknowledgementStatus;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setApprovalActionMessage(String approvalActionMessage) {
        this.approvalActionMessage = approvalActionMessage;
    }

    public void setApprovalAttemptType(String approvalAttemptType) {
        this.approvalAttemptType = approvalAttemptType;
    }

    public void setApprovalStatus(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void setApprovalTimeout(long approvalTimeout) {
        this.approvalTimeout = approvalTimeout;
    }

    public void setAuthenticated(Boolean authenticated) {
        this.authenticated = authenticated;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public void setDateTimeCreated(long dateTimeCreated) {
        this.dateTimeCreated = dateTimeCreated;
    }

    public void setDateTimeModified(long dateTimeModified) {
        this.dateTimeModified = dateTimeModified;
    }

    public void setEnterpriseId(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }

    /**
     * Writes the inherited id field that resource_id is read from.
     */
    @Override
    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setSignTransactionId(String signTransactionId) {
        this.signTransactionId = signTransactionId;
    }

    public void setTransactionDetails(String transactionDetails) {
        this.transactionDetails = transactionDetails;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionSummary(String transactionSummary) {
        this.transactionSummary = transactionSummary;
    }

    public void setValidtill(long validtill) {
        this.validtill = validtill;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
