/*
 * Jackson data holder for one view of a consumer's profile: identifiers, contact and device
 * details, a push token and the enterprises the consumer is subscribed to. Every field is a string
 * or a list with no defaults, so each one is null until set and is then omitted from written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeConsumerData {

    private String avatar;
    private String consumerAccountId;
    /**
     * Stored exactly as given; this class neither refreshes nor checks the push token.
     */
    private String gcmPushToken;
    private String latestAppVersion;
    private String latestDeviceType;
    /**
     * The JSON property is "mobileNo", not the "mobileNumber" used in WeAttempt.
     */
    private String mobileNo;
    private String publicId;
    /**
     * publicIdType goes with publicId, but nothing here requires the two to be set together.
     */
    private String publicIdType;
    /**
     * The getter returns the stored list itself, so a caller changing it changes this object.
     */
    private List<WeEnterprise> subscribedEnterprises;

    public String getAvatar() {
        return avatar;
    }

    public String getConsumerAccountId() {
        return consumerAccountId;
    }

    public String getGcmPushToken() {
        return gcmPushToken;
    }

    public String getLatestAppVersion() {
        return latestAppVersion;
    }

    public String getLatestDeviceType() {
        return latestDeviceType;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getPublicIdType() {
        return publicIdType;
    }

    public List<WeEnterprise> getSubscribedEnterprises() {
        return subscribedEnterprises;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setConsumerAccountId(String consumerAccountId) {
        this.consumerAccountId = consumerAccountId;
    }

    public void setGcmPushToken(String gcmPushToken) {
        this.gcmPushToken = gcmPushToken;
    }

    public void setLatestAppVersion(String latestAppVersion) {
        this.latestAppVersion = latestAppVersion;
    }

    public void setLatestDeviceType(String latestDeviceType) {
        this.latestDeviceType = latestDeviceType;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setPublicIdType(String publicIdType) {
        this.publicIdType = publicIdType;
    }

    public void setSubscribedEnterprises(List<WeEnterprise> subscribedEnterprises) {
        this.subscribedEnterprises = subscribedEnterprises;
    }
}
