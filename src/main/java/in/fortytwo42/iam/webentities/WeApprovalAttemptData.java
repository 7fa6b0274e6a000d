/*
 * Serializable Jackson data holder for the details of one approval attempt. It holds status
 * strings, the consumer and enterprise involved, transaction ids and texts, user-signed data, and
 * several numeric times. It has only getters and setters, with no logic, so any checks on these
 * values happen in the code that reads them.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeApprovalAttemptData implements Serializable {

    /**
     * Keeping this value fixed lets older serialized copies still load after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private String acknowledgementStatus;

    private String applicationId;

    private String approvalActionMessage;

    private String approvalAttemptType;

    private String approvalStatus;

    /**
     * Boxed Boolean, so null means not set and is omitted from JSON, unlike the primitive long
     * fields below.
     */
    private Boolean authenticated;

    private WeConsumer consumer;

    private WeEnterprise enterprise;

    private String logo;

    /**
     * Primitive long: if the JSON lacks the value, it stays 0, and 0 is still written out because
     * NON_NULL drops only nulls. The same holds for dateTimeModified, approvalTimeout and
     * validtill.
     */
    private long dateTimeCreated;

    private long dateTimeModified;

    /**
     * Stored as a bare long with no unit attached here, and it defaults to 0 like the times around
     * it.
     */
    private long approvalTimeout;

    /**
     * Kept apart from transactionId; nothing in this class links the two ids.
     */
    private String signTransactionId;

    /**
     * The details and the summary are both plain strings; no format is parsed or enforced here.
     */
    private String transactionDetails;

    private String transactionId;

    private String transactionSummary;

    /**
     * Stored exactly as received; nothing here checks or decodes the signed data.
     */
    private String userSignedData;

    /**
     * The accessors are getValidtill and setValidtill, so the JSON property is "validtill", all
     * lowercase.
     */
    private long validtill;

    public String getAcknowledgementStatus() {
        return acknowledgementStatus;
    }

    public String getApplicationId() {
        return applicationId;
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

    public WeConsumer getConsumer() {
        return consumer;
    }

    public long getDateTimeCreated() {
        return dateTimeCreated;
    }

    public long getDateTimeModified() {
        return dateTimeModified;
    }

    public WeEnterprise getEnterprise() {
        return enterprise;
    }

    public String getLogo() {
        return logo;
    }

    public String getSignTransactionId() {
        return signTransactionId;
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

    public String getUserSignedData() {
        return userSignedData;
    }

    public long getValidtill() {
        return validtill;
    }

    public void setAcknowledgementStatus(String acknowledgementStatus) {
        this.acknowledgementStatus = acknowledgementStatus;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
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

    public void setConsumer(WeConsumer consumer) {
        this.consumer = consumer;
    }

    public void setDateTimeCreated(long dateTimeCreated) {
        this.dateTimeCreated = dateTimeCreated;
    }

    public void setDateTimeModified(long dateTimeModified) {
        this.dateTimeModified = dateTimeModified;
    }

    public void setEnterprise(WeEnterprise enterprise) {
        this.enterprise = enterprise;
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

    public void setUserSignedData(String userSignedData) {
        this.userSignedData = userSignedData;
    }

    public void setValidtill(long validtill) {
        this.validtill = validtill;
    }
}
